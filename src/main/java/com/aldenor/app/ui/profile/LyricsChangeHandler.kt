/*
 * Writes each lyrics edit straight into the shared lyrics state, with no length limit.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class LyricsChangeHandler(
    private val lyricsState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        lyricsState.value = value
    }
}
