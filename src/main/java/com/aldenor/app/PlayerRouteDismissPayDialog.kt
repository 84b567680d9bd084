/*
 * Callback object that only hides the pay-download dialog by setting its state to false.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class PlayerRouteDismissPayDialog(
    private val showPayDownloadDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowPayDownloadDialog(showPayDownloadDialog, false)
    }
}
