/*
 * A callback object that sets the shared authFullScreen state to Register through
 * setAuthFullScreen.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class SetAuthScreenRegister(private val authFullScreen: MutableState<AuthFullScreen>) : () -> Unit { override fun invoke() = setAuthFullScreen(authFullScreen, AuthFullScreen.Register) }
