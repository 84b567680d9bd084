/*
 * A callback that navigates the held controller to the "profile_robot" route.
 */
package com.aldenor.app

import androidx.navigation.NavHostController

class ProfileRobotNav(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("profile_robot")
    }
}
