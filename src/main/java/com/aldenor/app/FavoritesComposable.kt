/*
 * Serves as a navigation destination for the favorites list. The favorite IDs, controller and view
 * model are fixed when the object is built, and each composition passes them to FavoritesScreen.
 */
package com.aldenor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.favorites.FavoritesScreen

class FavoritesComposable(
    private val favoriteIds: Set<Int>,
    private val navController: NavHostController,
    private val appViewModel: AppViewModel
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A song click sends the song and its surrounding list to playSong, so playback gets the
        // whole list. A favorite toggle goes straight to the view model.
        FavoritesScreen(
            onSongClick = { song, songs ->
                playSong(navController, appViewModel, song, songs)
            },
            favoriteIds = favoriteIds,
            onToggleFavorite = { song -> appViewModel.toggleFavorite(song) }
        )
    }
}
