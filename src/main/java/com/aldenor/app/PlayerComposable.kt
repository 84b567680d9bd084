/*
 * Serves as the destination for song playback. It reads the song ID from the back-stack entry and
 * hands the view models and favorites to PlayerRoute. It also wires back and next-song navigation
 * to the controller.
 */
package com.aldenor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel

class PlayerComposable(
    private val appViewModel: AppViewModel,
    private val authViewModel: AuthViewModel,
    private val favoriteIds: Set<Int>,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // toIntOrNull yields null for a missing or non-numeric argument, so PlayerRoute must cope
        // with a null songId. For example, "42" gives 42 and "abc" gives null.
        PlayerRoute(
            songId = backStackEntry.arguments
                ?.getString("songId")
                ?.toIntOrNull(),
            appViewModel = appViewModel,
            authViewModel = authViewModel,
            favoriteIds = favoriteIds,
            onBack = { navController.popBackStack() },
            onNavigateToSong = { songId ->
                navController.navigate(
                    "player/$songId"
                ) {
                    // The options builder runs before navigation happens, so currentBackStackEntry
                    // is still the player being left. If there is no current entry, popUpTo is
                    // skipped.
                    launchSingleTop = true
                    // Replace the current player entry instead of stacking another one
                    navController.currentBackStackEntry
                        ?.destination
                        ?.id
                        ?.let { currentId ->
                            popUpTo(currentId) {
                                // Inclusive also pops the current player itself, so going back
                                // from the new song skips the old one.
                                inclusive = true
                            }
                        }
                }
            }
        )
    }
}
