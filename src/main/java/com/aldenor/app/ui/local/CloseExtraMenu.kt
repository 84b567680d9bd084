/*
 * Callback that closes the extra menu by setting its shared state to false.
 */
package com.aldenor.app.ui.local

import androidx.compose.runtime.MutableState

internal class CloseExtraMenu(
    private val extraMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        extraMenuOpen.value = false
    }
}
