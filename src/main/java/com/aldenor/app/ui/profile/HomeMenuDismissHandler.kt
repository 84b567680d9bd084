/*
 * Closes the home section dropdown when invoked by clearing its shared visibility flag.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class HomeMenuDismissHandler(
    private val homeMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        homeMenu.value = false
    }
}
