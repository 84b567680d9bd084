/*
 * A callback object that sets the shared authFullScreen state to Login through setAuthFullScreen.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class SetAuthScreenLogin(private val authFullScreen: MutableState<AuthFullScreen>) : () -> Unit { override fun invoke() = setAuthFullScreen(authFullScreen, AuthFullScreen.Login) }
