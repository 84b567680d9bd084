/*
 * Length-capped change handler for the takedown reason draft.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/** 下架理由输入（限 300 字）。 */
internal class TakedownReasonChange(
    private val reasonDraft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Input longer than 300 characters is ignored entirely, and spaces count toward the limit
        // here.
        if (it.length <= 300) reasonDraft.value = it
    }
}
