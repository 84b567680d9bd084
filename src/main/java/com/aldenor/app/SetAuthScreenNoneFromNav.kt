/*
 * A callback object that sets authFullScreen to None. NavigationIconButton remembers one as its
 * click handler.
 */
package com.aldenor.app

import androidx.compose.runtime.MutableState

internal class SetAuthScreenNoneFromNav(private val authFullScreen: MutableState<AuthFullScreen>) : () -> Unit { override fun invoke() = setAuthFullScreen(authFullScreen, AuthFullScreen.None) }
