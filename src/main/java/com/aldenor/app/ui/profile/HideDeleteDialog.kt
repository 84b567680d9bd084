/*
 * Hides the delete reason dialog by setting its flag false, leaving the draft untouched.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/** 收起删除原因弹窗。 */
internal class HideDeleteDialog(
    private val showDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDelete.value = false
    }
}
