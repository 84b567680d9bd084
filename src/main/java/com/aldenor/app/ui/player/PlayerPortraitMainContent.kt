/*
 * Composes the stored content as a no-argument composable, always passing it the bottomReserve
 * fixed at construction.
 */
package com.aldenor.app.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class PlayerPortraitMainContent(
    private val content: @Composable (Dp) -> Unit,
    private val bottomReserve: Dp,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        content(bottomReserve)
    }
}
