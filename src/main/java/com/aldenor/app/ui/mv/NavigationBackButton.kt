/*
 * Back arrow button that calls the supplied onBack on every tap; unlike the fullscreen arrow, its
 * icon keeps the theme's content color.
 */
package com.aldenor.app.ui.mv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NavigationBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The content description is the screen reader label.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}
