/*
 * Draws a scrolling row of filter chips whose selection is owned by the caller through selectedId
 * and the two callbacks.
 */
package com.aldenor.app.ui.common

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldenor.app.models.Category

/** An "all" chip, then one chip a category; the selected one is marked. */
@Composable
fun ThemedCategoryChipRow(
    categories: List<Category>,
    selectedId: Int?,
    onSelectAll: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    // horizontalScroll lets the row grow past the screen width instead of squeezing the chips.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The all chip is marked exactly when selectedId is null.
        FilterChip(selected = selectedId == null, onClick = onSelectAll, label = { Text("全部") })
        // Categories sharing an id are marked together; a null name gives an empty label.
        categories.forEach { c ->
            FilterChip(
                selected = selectedId == c.id,
                onClick = { onSelect(c.id) },
                label = { Text(c.name.orEmpty()) },
            )
        }
    }
}
