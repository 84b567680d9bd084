/*
 * Renders the history screen as a navigation destination. The screen's play and favorite actions
 * are wired to callback objects built from the navigation controller and view model passed in at
 * construction.
 */
package com.aldenor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.history.HistoryScreen

class HistoryDestination(
    private val favoriteIds: Set<Int>,
    private val navController: NavHostController,
    private val appViewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A new PlaySongCallback and ToggleFavoriteCallback are built on every recomposition of
        // this call, and favoriteIds is passed on as it was captured at construction.
        HistoryScreen(
            PlaySongCallback(navController, appViewModel),
            favoriteIds,
            ToggleFavoriteCallback(appViewModel),
        )
    }
}
