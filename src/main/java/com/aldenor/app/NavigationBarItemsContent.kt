/*
 * Builds the bottom navigation bar row, with one Material 3 item for each main tab screen. An item
 * is marked selected when its route equals the current route. Clicking an item runs a
 * NavigateToTabAction for that screen. Each icon reads the remote theme state when it composes, so
 * a theme change redraws the icons.
 */
package com.aldenor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController
import com.aldenor.app.models.Theme

internal class NavigationBarItemsContent(
    private val currentRoute: String?,
    private val barItemColors: NavigationBarItemColors,
    private val navController: NavHostController,
    private val remoteTheme: State<Theme?>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Items follow the order of mainTabScreens. Labels stay on one line, are cut with an
        // ellipsis, and show even when their item is not selected.
        mainTabScreens.forEach { screen ->
            NavigationBarItem(
                selected = currentRoute == screen.route,
                onClick = NavigateToTabAction(screen, navController),
                icon = { MainTabBarIcon(screen, remoteTheme.value) },
                label = {
                    Text(
                        screen.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall
                    )
                },
                colors = barItemColors,
                alwaysShowLabel = true
            )
        }
    }
}
