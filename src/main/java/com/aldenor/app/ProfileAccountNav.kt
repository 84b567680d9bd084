/*
 * A callback that navigates the held controller to the "profile_account" route.
 */
package com.aldenor.app

import androidx.navigation.NavHostController

class ProfileAccountNav(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("profile_account")
    }
}
