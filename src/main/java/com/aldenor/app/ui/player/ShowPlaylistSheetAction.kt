/*
 * A callback object that sets the shared showPlaylistSheet state to true on each call.
 */
package com.aldenor.app.ui.player

import androidx.compose.runtime.MutableState

internal class ShowPlaylistSheetAction(
    private val showPlaylistSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPlaylistSheet.value = true
    }
}
