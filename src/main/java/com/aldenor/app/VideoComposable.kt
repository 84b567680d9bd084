/*
 * Serves as the destination for video playback. It parses the video ID from the route argument,
 * then gives it to VideoPlayerRoute along with both view models and a back action.
 */
package com.aldenor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel

class VideoComposable(
    private val appViewModel: AppViewModel,
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing or non-numeric videoId becomes null instead of throwing. Back pops one entry
        // from the controller's stack.
        VideoPlayerRoute(
            videoId = backStackEntry.arguments
                ?.getString("videoId")
                ?.toIntOrNull(),
            appViewModel = appViewModel,
            authViewModel = authViewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
