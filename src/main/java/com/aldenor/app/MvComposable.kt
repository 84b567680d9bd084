/*
 * Serves as the destination for the video list and opens the chosen video on its own route. The
 * route carries the video ID.
 */
package com.aldenor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.mv.MvScreen

class MvComposable(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The view model call runs before navigation. A video with id 7 opens route "video/7".
        MvScreen(
            onOpenVideo = { video ->
                appViewModel.restoreMiniPlayerAfterPlay()
                navController.navigate("video/${video.id}")
            }
        )
    }
}
