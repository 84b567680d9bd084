/*
 * Serves as the navigation destination for on-device music. Each composition passes
 * LocalMusicScreen a click handler that forwards to playSong.
 */
package com.aldenor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.local.LocalMusicScreen

class LocalMusicComposable(
    private val navController: NavHostController,
    private val appViewModel: AppViewModel
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The tapped song and its playlist both go to playSong together with the controller and
        // view model.
        LocalMusicScreen(
            onSongClick = { song, playlist ->
                playSong(navController, appViewModel, song, playlist)
            }
        )
    }
}
