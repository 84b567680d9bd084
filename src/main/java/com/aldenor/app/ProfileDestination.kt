/*
 * Renders the profile screen as a navigation destination and hands it the auth view model, the
 * remote theme and the unread-announcement flag, plus one callback per action. Logout goes through
 * LogoutAction. Each profile sub-page opens through its own callback, which pushes a fixed route
 * on the shared controller. The login and register requests are passed straight through.
 */
package com.aldenor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.aldenor.app.models.Theme
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.profile.ProfileScreen

class ProfileDestination(
    private val authViewModel: AuthViewModel,
    private val remoteTheme: Theme?,
    private val announcementUnread: Boolean,
    private val onRequestLogin: () -> Unit,
    private val onRequestRegister: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The arguments are positional, so their order must match ProfileScreen's parameters;
        // swapping two of the () -> Unit callbacks would still compile but would open the wrong
        // page.
        ProfileScreen(
            authViewModel,
            remoteTheme,
            announcementUnread,
            LogoutAction(authViewModel),
            ProfileAccountNav(navController),
            ProfileCoinsNav(navController),
            ProfileAnnouncementsNav(navController),
            ProfileRobotNav(navController),
            ProfileMusicianCertNav(navController),
            ProfileMusicianSongsNav(navController),
            onRequestLogin,
            onRequestRegister,
        )
    }
}
