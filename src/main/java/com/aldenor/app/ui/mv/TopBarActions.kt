package com.aldenor.app.ui.mv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TopBarActions(private val onDownloadClick: (() -> Unit)?, private val fullscreenState: MutableState<Boolean>) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // The download action is only shown when a handler is provided
        if (onDownloadClick != null) {
            IconButton(onClick = onDownloadClick) { }
        }
        // Always shown, unlike download; sets the flag that FullscreenPlayerContent clears.
        IconButton(onClick = { fullscreenState.value = true }) {}
    }
}
