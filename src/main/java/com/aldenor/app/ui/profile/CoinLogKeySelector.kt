/*
 * Builds a list key for a coin log item by joining four of its fields with underscores.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.models.CoinLogItem

internal object CoinLogKeySelector : (CoinLogItem) -> String {
    override fun invoke(item: CoinLogItem): String =
        "${item.createdAt}_${item.amount}_${item.kind}_${item.resourceTitle}"
}
