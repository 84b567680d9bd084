/*
 * Adapts authViewModel.register to a function type taking six strings and forwards the fields in
 * the same order.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState
import com.aldenor.app.ui.AuthViewModel

internal class RegisterAction(
    private val authViewModel: AuthViewModel,
    private val authFullScreen: MutableState<AuthFullScreen>
) : (String, String, String, String, String, String) -> Unit {
    override fun invoke(username: String, nickname: String, email: String, code: String, password: String, confirmPassword: String) =
        authViewModel.register(username, nickname, email, code, password, confirmPassword) {
            // Runs only when register calls its trailing callback, and then hides the auth screens
            // by setting None.
            setAuthFullScreen(authFullScreen, AuthFullScreen.None)
        }
}
