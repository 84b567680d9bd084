/*
 * Closes the guest-play-blocked dialog by clearing its state flag, then runs the supplied register
 * request callback.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class GuestPlayBlockedRegisterAction(
    private val onRequestRegister: () -> Unit,
    private val guestPlayBlockedDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        guestPlayBlockedDialog.value = false
        onRequestRegister()
    }
}
