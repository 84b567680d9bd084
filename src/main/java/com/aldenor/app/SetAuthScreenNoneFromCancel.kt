/*
 * A callback object that sets authFullScreen to None. Its body matches SetAuthScreenNoneFromNav.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class SetAuthScreenNoneFromCancel(private val authFullScreen: MutableState<AuthFullScreen>) : () -> Unit { override fun invoke() = setAuthFullScreen(authFullScreen, AuthFullScreen.None) }
