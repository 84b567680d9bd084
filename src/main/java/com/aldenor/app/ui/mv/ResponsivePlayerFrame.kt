/*
 * Sizes the inline player from its parent's constraints and, while fullscreen is on, draws an
 * empty black 16:9 frame instead so the layout keeps its space.
 */
package com.aldenor.app.ui.mv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.aldenor.app.models.WatermarkVideoDto

internal class ResponsivePlayerFrame(private val fullscreenState: MutableState<Boolean>, private val videoWatermark: WatermarkVideoDto?, private val exo: ExoPlayer) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Reading the state here makes the frame recompose whenever fullscreen is toggled.
        if (!fullscreenState.value) {
            // Tall parents get a 16:9 box at 98% width, and short ones get 92% of the height. For
            // example, 400x300dp gives 300 > 288, so the box is 392x220.5dp, while 400x250dp gives
            // 250 <= 288, so the height is 230dp.
            Box(modifier = Modifier.fillMaxWidth(0.98f).then(if (maxHeight > (maxWidth * 0.72f)) Modifier.aspectRatio(16f / 9f) else Modifier.height(maxHeight * 0.92f)).clip(RoundedCornerShape(12.dp)).background(Color.Black)) {
                VideoSurface(exo, Modifier.fillMaxSize(), false)
                VideoWatermarkOverlay(dto = videoWatermark, modifier = Modifier.fillMaxSize())
            }
        } else {
            // Empty placeholder frame while the video is shown fullscreen
            Box(modifier = Modifier.fillMaxWidth(0.98f).aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(Color.Black))
        }
    }
}
