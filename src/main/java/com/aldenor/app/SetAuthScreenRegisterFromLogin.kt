/*
 * A callback object that sets authFullScreen to Register. Its body matches SetAuthScreenRegister.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class SetAuthScreenRegisterFromLogin(private val authFullScreen: MutableState<AuthFullScreen>) : () -> Unit { override fun invoke() = setAuthFullScreen(authFullScreen, AuthFullScreen.Register) }
