/*
 * Pops the navigation back stack, then calls onRequestLogin, which runs even when there was
 * nothing to pop.
 */
package com.aldenor.app

import androidx.navigation.NavHostController

class PopBackStackThenLoginCallback(
    private val navController: NavHostController,
    private val onRequestLogin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
        onRequestLogin()
    }
}
