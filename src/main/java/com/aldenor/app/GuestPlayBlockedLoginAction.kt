/*
 * Closes the guest-play-blocked dialog by clearing its state flag, then runs the supplied login
 * request callback.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class GuestPlayBlockedLoginAction(
    private val onRequestLogin: () -> Unit,
    private val guestPlayBlockedDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        guestPlayBlockedDialog.value = false
        onRequestLogin()
    }
}
