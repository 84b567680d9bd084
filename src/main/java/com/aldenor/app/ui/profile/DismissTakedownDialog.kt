/*
 * Closes the takedown reason dialog by clearing its flag and leaves the reason draft as it is.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/** 关闭下架理由弹窗。 */
internal class DismissTakedownDialog(
    private val showTakedown: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTakedown.value = false
    }
}
