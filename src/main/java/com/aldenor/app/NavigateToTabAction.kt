/*
 * Callback that moves the given navigation controller to one main tab screen through
 * navigateToTab.
 */
package com.aldenor.app

import androidx.navigation.NavHostController

internal class NavigateToTabAction(
    private val screen: Screen,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.navigateToTab(screen)
    }
}
