/*
 * A callback object that sets the shared showLibrarySheet state to true on each call.
 */
package com.aldenor.app.ui.player

import androidx.compose.runtime.MutableState

internal class ShowLibrarySheetAction(
    private val showLibrarySheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLibrarySheet.value = true
    }
}
