/*
 * Length-capped change handler for the delete reason draft.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/** 删除理由输入（限 300 字）。 */
internal class DeleteReasonChange(
    private val reasonDraft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Over-long input is dropped whole, not truncated: a 301-character paste leaves the draft
        // unchanged.
        if (it.length <= 300) reasonDraft.value = it
    }
}
