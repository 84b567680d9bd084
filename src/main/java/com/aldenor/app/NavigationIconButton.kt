/*
 * Renders a back-arrow icon button whose click sets the shared authFullScreen state to None.
 */
package com.aldenor.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NavigationIconButton(private val authFullScreen: MutableState<AuthFullScreen>) {
    @Composable
    fun Content() {
        // Because remember has no keys, later recompositions reuse the callback made on first
        // composition, along with the authFullScreen it captured.
        val onClick = remember<() -> Unit> { SetAuthScreenNoneFromNav(authFullScreen) }
        IconButton(onClick = onClick, content = navigationIconContent)
    }
}

/**
 * The icon content is a top-level value, so it is built once rather than on each recomposition.
 * The string is the accessibility label for the button.
 */
private val navigationIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "返回",
    )
}
