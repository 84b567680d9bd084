/*
 * A callback that navigates the held controller to the "profile_musician_songs" route when
 * invoked.
 */
package com.aldenor.app

import androidx.navigation.NavHostController

class ProfileMusicianSongsNav(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("profile_musician_songs")
    }
}
