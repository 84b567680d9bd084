/*
 * Writes each new intro text into the shared state, replacing the previous value entirely.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class IntroChangeHandler(
    private val introState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        introState.value = it
    }
}
