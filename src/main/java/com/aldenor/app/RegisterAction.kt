package com.aldenor.app

import androidx.compose.runtime.MutableState
import com.aldenor.app.ui.AuthViewModel

internal class RegisterAction(
    private val authViewModel: AuthViewModel,
    private val authFullScreen: MutableState<AuthFullScreen>
) : (String, String, String, String, String, String) -> Unit {
    /**
     * The six fields are forwarded in order; the trailing lambda closes the auth screen by setting
     * None.
     */
    override fun invoke(u: String, nick: String, e: String, c: String, p: String, cf: String) =
        authViewModel.register(u, nick, e, c, p, cf) {
            setAuthFullScreen(authFullScreen, AuthFullScreen.None)
        }
}
