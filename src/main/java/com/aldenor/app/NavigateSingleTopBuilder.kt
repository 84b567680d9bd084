/*
 * Shared navigation options lambda that sets launchSingleTop, so no duplicate copy of the top
 * destination is stacked.
 */
package com.aldenor.app

import androidx.navigation.NavOptionsBuilder

internal object NavigateSingleTopBuilder : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) { builder.launchSingleTop = true }
}
