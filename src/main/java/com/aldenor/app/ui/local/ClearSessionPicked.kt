/*
 * Menu action that closes the extra menu and empties the session-picked songs; both are plain
 * state writes with nothing persisted.
 */
package com.aldenor.app.ui.local

import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song

internal class ClearSessionPicked(
    private val extraMenuOpen: MutableState<Boolean>,
    private val sessionPicked: MutableState<List<Song>>,
) : () -> Unit {
    override fun invoke() {
        extraMenuOpen.value = false
        sessionPicked.value = emptyList()
    }
}
