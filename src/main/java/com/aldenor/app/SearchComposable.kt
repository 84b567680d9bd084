/*
 * Serves as the destination for search. It hands SearchScreen the favorites set given at
 * construction, plus callbacks for playback and for toggling favorites.
 */
package com.aldenor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.search.SearchScreen

class SearchComposable(
    private val favoriteIds: Set<Int>,
    private val navController: NavHostController,
    private val appViewModel: AppViewModel
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Clicking a result sends the song and its result list to playSong. Toggles go to the view
        // model, and favoriteIds is passed as given.
        SearchScreen(
            onSongClick = { song, songs ->
                playSong(navController, appViewModel, song, songs)
            },
            favoriteIds = favoriteIds,
            onToggleFavorite = { song -> appViewModel.toggleFavorite(song) }
        )
    }
}
