/*
 * Closes the guest-play-blocked dialog by setting its shared state flag to false, with no other
 * effect.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class GuestPlayBlockedDismissAction(
    private val guestPlayBlockedDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        guestPlayBlockedDialog.value = false
    }
}
