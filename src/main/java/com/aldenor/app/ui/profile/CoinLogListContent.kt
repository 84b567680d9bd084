/*
 * Builds the lazy-list content for coin log entries: a top spacer, then one table row and a thin
 * divider for each filtered item. The class is itself a function taking a LazyListScope, so an
 * instance can be handed over as list content, with the row data and coin name supplied at
 * construction.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldenor.app.models.CoinLogItem
import com.aldenor.app.ui.theme.themedGlassOutlineColor

internal class CoinLogListContent(
    private val filtered: List<CoinLogItem>,
    private val coinNameState: State<String>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            Spacer(modifier = Modifier.height(8.dp))
        }
        // The name is read from the state each time invoke runs, and that one value is passed to
        // every row.
        val coinName by coinNameState
        // Keys come from CoinLogKeySelector, so keys must be unique within the list; Compose throws
        // on duplicate keys.
        lazyColumn.items(
            count = filtered.size,
            key = { index: Int -> CoinLogKeySelector(filtered[index]) },
            contentType = { null },
        ) { index: Int ->
            CoinLogTableRow(
                item = filtered[index],
                coinName = coinName,
            )
            // A divider follows every row, including the last.
            HorizontalDivider(thickness = 0.5.dp, color = themedGlassOutlineColor(0.08f))
        }
    }
}
