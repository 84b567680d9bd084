/*
 * Navigation options that reuse the destination already on top instead of stacking another copy.
 */
package com.aldenor.app

import androidx.navigation.NavOptionsBuilder

internal object NavigateToPlayerOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) { builder.launchSingleTop = true }
}
