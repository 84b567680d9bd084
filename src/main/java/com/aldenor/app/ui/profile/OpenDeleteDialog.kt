/*
 * Opens the delete reason dialog with an empty draft.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/** 打开删除原因弹窗。 */
internal class OpenDeleteDialog(
    private val reasonDraft: MutableState<String>,
    private val showDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before showing, so text from an earlier dialog never appears in the new one.
        reasonDraft.value = ""
        showDelete.value = true
    }
}
