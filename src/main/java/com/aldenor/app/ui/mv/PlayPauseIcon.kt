/*
 * Draws a 44 dp primary-tinted icon showing Pause while the observed playing state is true and
 * PlayArrow otherwise.
 */
package com.aldenor.app.ui.mv

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PlayPauseIcon(private val playing: State<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading playing.value inside this composable subscribes it to the state, so the icon and
        // its spoken description update whenever playback flips.
        Icon(
            imageVector = if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = if (playing.value) "暂停" else "播放",
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
