/*
 * A callback that pops one entry off the held navigation back stack when invoked.
 */
package com.aldenor.app

import androidx.navigation.NavHostController

class PopBackStackCallback(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
