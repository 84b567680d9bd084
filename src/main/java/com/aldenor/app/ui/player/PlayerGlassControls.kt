package com.aldenor.app.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.aldenor.app.ui.theme.AppLayoutMetrics
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import com.aldenor.app.ui.theme.themedGlassSurfaceColor
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.roundToInt

@Composable
internal fun prevIcon() {
    Icon(Icons.Default.SkipPrevious, contentDescription = "上一首")
}

@Composable
internal fun nextIcon() {
    Icon(Icons.Default.SkipNext, contentDescription = "下一首")
}

/** One bar a level (0..1); while paused the bars lie flat. */
@Composable
internal fun PlayerRhythmSpectrumStrip(
    spectrumLevelsFlow: StateFlow<FloatArray>,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    height: Dp,
) {
    val levels by spectrumLevelsFlow.collectAsState()
    val color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
    Canvas(modifier = modifier.height(height)) {
        if (levels.isEmpty()) return@Canvas
        val slot = size.width / levels.size
        val barW = slot * 0.6f
        levels.forEachIndexed { i, level ->
            val v = if (isPlaying) level.coerceIn(0f, 1f) else 0f
            val barH = (v * size.height).coerceAtLeast(2f)
            drawRect(
                color = color,
                topLeft = Offset(i * slot + (slot - barW) / 2f, size.height - barH),
                size = Size(barW, barH),
            )
        }
    }
}

@Composable
internal fun PlayerGlassControls(
    landscape: Boolean,
    layoutMetrics: AppLayoutMetrics,
    spectrumStripH: Dp,
    songId: Int,
    progress: Long,
    duration: Long,
    volumePercent: Int,
    spectrumLevelsFlow: StateFlow<FloatArray>,
    isPlaying: Boolean,
    showFavoriteAction: Boolean,
    isFavorited: Boolean,
    showDownloadAction: Boolean,
    repeatMode: Int,
    canPrev: Boolean,
    canNext: Boolean,
    onSeek: (Long) -> Unit,
    onVolumeUiPercent: (Int) -> Unit,
    onVolumeCommitted: (Int) -> Unit,
    onProgressSliderDraggingChange: (Boolean) -> Unit,
    onFavoriteClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onShareClick: () -> Unit,
    onPlayPause: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onCycleRepeat: () -> Unit,
) {
    // Drafts are keyed on the song, so a new song never shows the last song's drag.
    var seekDragging by remember(songId) { mutableStateOf(false) }
    var seekDraft by remember(songId) { mutableFloatStateOf(0f) }
    var volumeDragging by remember { mutableStateOf(false) }
    var volumeDraft by remember { mutableFloatStateOf(0f) }
    val fraction = if (duration > 0) (progress.toFloat() / duration).coerceIn(0f, 1f) else 0f

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = themedGlassSurfaceColor(),
        border = BorderStroke(1.dp, themedGlassOutlineColor(0.18f)),
    ) {
        Column(
            modifier =
                Modifier.padding(
                    horizontal = layoutMetrics.playerHorizontalPadding,
                    vertical = if (landscape) 4.dp else 8.dp,
                ),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatTimeMs(if (seekDragging) (seekDraft * duration).toLong() else progress),
                    style = MaterialTheme.typography.labelSmall,
                )
                // The first drag step pauses the progress ticker; release seeks, then lets it run.
                Slider(
                    value = if (seekDragging) seekDraft else fraction,
                    onValueChange = {
                        if (!seekDragging) {
                            seekDragging = true
                            onProgressSliderDraggingChange(true)
                        }
                        seekDraft = it
                    },
                    onValueChangeFinished = {
                        onSeek((seekDraft * duration).toLong().coerceAtLeast(0L))
                        seekDragging = false
                        onProgressSliderDraggingChange(false)
                    },
                    enabled = duration > 0L,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                Text(formatTimeMs(duration), style = MaterialTheme.typography.labelSmall)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                IconButton(onClick = onCycleRepeat) {
                    val rep = repeatModeIcon(repeatMode)
                    Icon(
                        rep.first,
                        contentDescription = rep.second,
                        tint =
                            when (repeatMode) {
                                1 -> MaterialTheme.colorScheme.primary
                                2 -> MaterialTheme.colorScheme.tertiary
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            },
                    )
                }
                IconButton(onClick = onPrev, enabled = canPrev) { prevIcon() }
                IconButton(onClick = onPlayPause, modifier = Modifier.size(56.dp)) {
                    Icon(
                        if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) "暂停" else "播放",
                        modifier = Modifier.size(44.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                IconButton(onClick = onNext, enabled = canNext) { nextIcon() }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null)
                // Dragging only previews the volume; release commits it.
                Slider(
                    value = if (volumeDragging) volumeDraft else volumePercent.toFloat(),
                    onValueChange = {
                        volumeDragging = true
                        volumeDraft = it
                        onVolumeUiPercent(it.roundToInt())
                    },
                    onValueChangeFinished = {
                        onVolumeCommitted(volumeDraft.roundToInt())
                        volumeDragging = false
                    },
                    valueRange = 0f..100f,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                if (showFavoriteAction) {
                    IconButton(onClick = onFavoriteClick) {
                        Icon(
                            if (isFavorited) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = "收藏",
                            tint =
                                if (isFavorited) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                        )
                    }
                }
                if (showDownloadAction) {
                    IconButton(onClick = onDownloadClick) {
                        Icon(Icons.Default.Download, contentDescription = "下载")
                    }
                }
                IconButton(onClick = onShareClick) {
                    Icon(Icons.Default.Share, contentDescription = "分享")
                }
            }
            PlayerRhythmSpectrumStrip(
                spectrumLevelsFlow = spectrumLevelsFlow,
                isPlaying = isPlaying,
                modifier = Modifier.fillMaxWidth(),
                height = spectrumStripH,
            )
        }
    }
}
