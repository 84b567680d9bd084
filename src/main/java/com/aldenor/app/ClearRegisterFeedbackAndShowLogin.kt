/*
 * A single callback for leaving registration: it first clears the register feedback in
 * authViewModel, then sets the shared authFullScreen state to Login.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState
import com.aldenor.app.ui.AuthViewModel

internal class ClearRegisterFeedbackAndShowLogin(
    private val authViewModel: AuthViewModel,
    private val authFullScreen: MutableState<AuthFullScreen>
) : () -> Unit {
    override fun invoke() {
        authViewModel.clearRegisterFeedback()
        setAuthFullScreen(authFullScreen, AuthFullScreen.Login)
    }
}
