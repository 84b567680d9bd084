/*
 * Draws the player over the whole screen, with the watermark on top and a back arrow that leaves
 * fullscreen. Leaving only writes false into the fullscreen flag it was given, so whatever reads
 * that flag (such as ResponsivePlayerFrame) switches the video back to its framed view on
 * recomposition.
 */
package com.aldenor.app.ui.mv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.aldenor.app.models.WatermarkVideoDto

internal class FullscreenPlayerContent(private val videoWatermark: WatermarkVideoDto?, private val exo: ExoPlayer, private val fullscreenState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Box children are drawn in order: surface at the bottom, watermark above it, and the
        // button last so it stays on top and clickable.
        Box(Modifier.fillMaxSize()) {
            // The third argument is true here, while the framed view in ResponsivePlayerFrame
            // passes false.
            VideoSurface(exo, Modifier.fillMaxSize(), true)
            VideoWatermarkOverlay(dto = videoWatermark, modifier = Modifier.fillMaxSize())
            IconButton(onClick = { fullscreenState.value = false }, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                // Tint is fixed to white, so this arrow ignores the theme's content color, unlike the
                // same arrow in NavigationBackButton.
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "退出全屏", tint = Color.White)
            }
        }
    }
}
