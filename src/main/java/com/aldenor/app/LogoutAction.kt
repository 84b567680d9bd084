/*
 * Turns a logout request into a no-argument callback, passing LogoutDone as the completion.
 */
package com.aldenor.app

import com.aldenor.app.ui.AuthViewModel

class LogoutAction(
    private val authViewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        authViewModel.logout(LogoutDone)
    }
}
