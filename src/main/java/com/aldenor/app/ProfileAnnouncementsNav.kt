/*
 * A callback that navigates the held controller to the "profile_announcements" route when invoked.
 */
package com.aldenor.app

import androidx.navigation.NavHostController

class ProfileAnnouncementsNav(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("profile_announcements")
    }
}
