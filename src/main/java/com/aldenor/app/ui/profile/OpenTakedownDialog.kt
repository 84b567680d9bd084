/*
 * Opens the takedown reason dialog starting from an empty draft.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/** 打开下架理由弹窗。 */
internal class OpenTakedownDialog(
    private val reasonDraft: MutableState<String>,
    private val showTakedown: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Reset first, so the dialog never shows a stale reason when it appears.
        reasonDraft.value = ""
        showTakedown.value = true
    }
}
