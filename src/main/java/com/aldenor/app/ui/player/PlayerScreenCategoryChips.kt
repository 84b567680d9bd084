/*
 * Shows a themed category chip row bound to two shared states. The chips come from libCategories,
 * and the selection is read from and written back to libCategoryId.
 */
package com.aldenor.app.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Category
import com.aldenor.app.ui.common.ThemedCategoryChipRow

internal class PlayerScreenCategoryChips(
    private val libCategories: MutableState<List<Category>>,
    private val libCategoryId: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ThemedCategoryChipRow(
            categories = libCategories.value,
            selectedId = libCategoryId.value,
            onSelectAll = { libCategoryId.value = null },
            onSelect = { libCategoryId.value = it },
        )
    }
}
