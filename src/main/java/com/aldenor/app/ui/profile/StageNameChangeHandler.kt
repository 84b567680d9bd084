/*
 * Copies each new stage-name input into the state without trimming it. Trimming happens only at
 * submit.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class StageNameChangeHandler(
    private val stageNameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(nv: String) {
        stageNameState.value = nv
    }
}
