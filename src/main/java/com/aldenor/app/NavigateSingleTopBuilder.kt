package com.aldenor.app

internal object NavigateSingleTopBuilder : (androidx.navigation.NavOptionsBuilder) -> Unit {
    /**
     * Avoids stacking a second copy when the destination is already on top.
     */
    override fun invoke(navigate: androidx.navigation.NavOptionsBuilder) { navigate.launchSingleTop = true }
}
