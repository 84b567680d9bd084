/*
 * Copies title edits into shared state, and a rejected edit leaves the field showing its previous
 * text.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class TitleChangeHandler(
    private val titleState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Input longer than 200 characters is ignored
        if (value.length <= 200) titleState.value = value
    }
}
