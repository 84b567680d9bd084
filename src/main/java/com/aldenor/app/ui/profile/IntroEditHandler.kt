/*
 * Stores every edited intro string straight into the intro state, for use as an editor callback.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class IntroEditHandler(
    private val introState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(textInput: String) {
        introState.value = textInput
    }
}
