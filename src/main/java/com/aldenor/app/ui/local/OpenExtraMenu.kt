/*
 * Callback that opens the extra menu by setting its shared state to true.
 */
package com.aldenor.app.ui.local

import androidx.compose.runtime.MutableState

internal class OpenExtraMenu(
    private val extraMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        extraMenuOpen.value = true
    }
}
