/*
 * Callback that writes each new text value into the shared stage-name state, replacing the old
 * value.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

// region Stage Name Updater
internal class StageNameUpdater(
    private val stageName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        stageName.value = it
    }
}
// endregion
