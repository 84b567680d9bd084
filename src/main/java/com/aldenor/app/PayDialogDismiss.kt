/*
 * Callback that hides the paid-download dialog by clearing the shared flag it was given.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class PayDialogDismiss(
    private val showPayDownloadDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPayDownloadDialog.value = false
    }
}
