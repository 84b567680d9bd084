/*
 * A callback that navigates the held controller to the "profile_coins" route.
 */
package com.aldenor.app

import androidx.navigation.NavHostController

class ProfileCoinsNav(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("profile_coins")
    }
}
