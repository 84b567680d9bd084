package com.aldenor.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 「我的歌曲」页面的返回按钮。 */
internal class BackButtonContent(
    private val onBack: () -> Unit,
) {
    /**
     * Each tap calls onBack directly.
     */
    @Composable
    fun invoke() {
        IconButton(
            onClick = onBack,
        ) {
            // AutoMirrored arrow flips direction in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
