/*
 * Renders the robot message management screen as a navigation destination and passes through the
 * robot view model and the floating-button setting with its change handler. It watches the
 * signed-in user so the screen knows whether someone is logged in. It also gives the screen two
 * exits: a plain back pop, and a back pop followed by a login request.
 */
package com.aldenor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.profile.RobotMessageManageScreen
import com.aldenor.app.ui.robot.MusicRobotViewModel

class RobotDestination(
    private val authViewModel: AuthViewModel,
    private val musicRobotViewModel: MusicRobotViewModel,
    private val robotFloatFabEnabled: Boolean,
    private val onRobotFloatFabEnabledChange: (Boolean) -> Unit,
    private val navController: NavHostController,
    private val onRequestLogin: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Collecting user as Compose state makes this call recompose whenever the user changes,
        // which keeps the logged-in flag below current.
        val user by authViewModel.user.collectAsState()
        // The arguments are positional: a null user becomes false for the logged-in flag, and only
        // the second exit callback also asks for login after popping.
        RobotMessageManageScreen(
            musicRobotViewModel,
            robotFloatFabEnabled,
            onRobotFloatFabEnabledChange,
            user != null,
            PopBackStackCallback(navController),
            PopBackStackThenLoginCallback(navController, onRequestLogin),
        )
    }
}
