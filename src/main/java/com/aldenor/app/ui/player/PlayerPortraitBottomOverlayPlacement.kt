/*
 * Places the main content at the top-left corner and places the bar with its top edge barH pixels
 * above the maximum height.
 */
package com.aldenor.app.ui.player

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

internal class PlayerPortraitBottomOverlayPlacement(
    private val mainPlaceable: Placeable,
    private val barPlaceable: Placeable,
    private val constraints: Constraints,
    private val barH: Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(layout: Placeable.PlacementScope) {
        with(layout) {
            mainPlaceable.place(0, 0)
            // Example: with maxHeight 2000 and barH 160, the bar's top lands at y 1840.
            barPlaceable.place(0, constraints.maxHeight - barH)
        }
    }
}
