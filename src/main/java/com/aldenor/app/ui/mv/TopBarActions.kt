/*
 * Supplies the top bar's action icons: an optional download button and a fullscreen button. The
 * fullscreen button sets the shared flag to true, the counterpart of the arrow in
 * FullscreenPlayerContent that sets it false.
 */
package com.aldenor.app.ui.mv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TopBarActions(private val onDownloadClick: (() -> Unit)?, private val fullscreenState: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // The download action is only shown when a handler is provided
        if (onDownloadClick != null) {
            // The smart cast to non-null works because onDownloadClick is a private val.
            IconButton(onClick = onDownloadClick) {
                Icon(imageVector = Icons.Default.Download, contentDescription = "下载 MV")
            }
        }
        // Always shown, whatever the flag's current value.
        IconButton(onClick = { fullscreenState.value = true }) {
            Icon(imageVector = Icons.Default.Fullscreen, contentDescription = "全屏播放")
        }
    }
}
