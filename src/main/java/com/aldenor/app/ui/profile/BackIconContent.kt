/*
 * Compose back button for a top bar. Invoking an instance draws an IconButton whose click calls
 * the onBack callback it was built with.
 */
package com.aldenor.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 顶栏返回按钮。 */
internal class BackIconContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
        }
    }
}
