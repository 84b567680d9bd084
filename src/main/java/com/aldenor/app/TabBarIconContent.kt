/*
 * Composable content that draws a tab's icon, reading the remote theme state so that theme changes
 * recompose it.
 */
package com.aldenor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.aldenor.app.models.Theme

internal class TabBarIconContent(
    private val screen: Screen,
    private val remoteTheme: State<Theme?>
) {
    @Composable
    operator fun invoke() {
        MainTabBarIcon(screen, remoteTheme.value)
    }
}
