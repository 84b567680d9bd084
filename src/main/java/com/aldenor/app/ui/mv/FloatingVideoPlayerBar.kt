/*
 * Shows a compact video bar: a circular live thumbnail bound to the given ExoPlayer, the title and
 * artist, a play/pause button, and a seek row with elapsed time, slider and total time. A polling
 * effect copies progress and duration from the provider lambdas into local state every 400 ms.
 * While the slider is dragged, polling stops and a draft fraction drives both the thumb and the
 * elapsed label. On release, that fraction is turned into milliseconds and passed to onSeek.
 * Play/pause, seeking, opening the full page and swipe dismissal all go out through callbacks, and
 * isPlaying only picks the icon.
 */
package com.aldenor.app.ui.mv

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.aldenor.app.models.Video
import com.aldenor.app.models.WatermarkVideoDto
import com.aldenor.app.ui.player.MiniPlayerSwipeLayer
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import kotlinx.coroutines.delay

/**
 * Integer division truncates partial seconds, and negative input gives "0:00". For example, 125900
 * ms gives t=125, m=2, s=5, so "2:05". Minutes are never folded into hours, so 3725000 ms gives
 * "62:05".
 */
private fun formatTimeMs(ms: Long): String {
    if (ms < 0) return "0:00"
    val t = ms / 1000
    val m = t / 60
    val s = t % 60
    return "%d:%02d".format(m, s)
}

/**
 * Position and duration are sampled through the providers inside the composable's own effect.
 * exoPlayer is only attached to the thumbnail view; every playback change leaves through
 * onPlayPause or onSeek.
 */
@Composable
fun FloatingVideoPlayerBar(
    video: Video,
    exoPlayer: ExoPlayer,
    isPlaying: Boolean,
    progressMsProvider: () -> Long,
    durationMsProvider: () -> Long,
    onOpenFullVideo: () -> Unit,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onSwipeDismiss: () -> Unit,
    /** 用于缩略图角标 */
    videoWatermark: WatermarkVideoDto? = null,
    modifier: Modifier = Modifier
) {
    val m = LocalAppLayoutMetrics.current
    // Both start at 0, so before the first poll the slider is disabled and both time labels read
    // "0:00".
    var progressMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // sliderDragging becomes true on the first onValueChange and false after
    // onValueChangeFinished. During that span, sliderDraft holds the thumb's position in the
    // Slider's default 0..1 range.
    val sliderDragging = remember { mutableStateOf(false) }
    val sliderDraft = remember { mutableFloatStateOf(0f) }

    // Keying on the drag flag cancels the running loop as soon as a drag starts, and the new run
    // returns at once, so polled values cannot move the thumb under the finger. When the flag
    // clears, the effect relaunches and polls immediately. A new video.id also restarts it. The
    // loop ends only by cancellation, which is checked at delay.
    LaunchedEffect(video.id, sliderDragging.value) {
        if (sliderDragging.value) return@LaunchedEffect
        while (true) {
            progressMs = progressMsProvider()
            durationMs = durationMsProvider()
            delay(400)
        }
    }

    // The zero-duration guard avoids dividing by zero. For example, 30000 ms of 120000 ms gives
    // 0.25.
    val progress = if (durationMs > 0) progressMs.toFloat() / durationMs else 0f

    // The gradient is rebuilt on each composition from the current theme colors, so it follows
    // theme changes.
    val barBrush = Brush.horizontalGradient(
        listOf(
            MaterialTheme.colorScheme.secondary.copy(alpha = 0.16f),
            MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
            MaterialTheme.colorScheme.tertiary.copy(alpha = 0.08f)
        )
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(barBrush),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the divider and the info row are passed to MiniPlayerSwipeLayer with
        // onSwipeDismiss; the seek row below sits outside it.
        MiniPlayerSwipeLayer(onSwipeDismiss) {
            Column(modifier = Modifier.fillMaxWidth()) {
                HorizontalDivider(
                    thickness = 1.dp,
                    color = themedGlassOutlineColor(0.18f)
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = m.miniPlayerHorizontalPadding, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(m.songRowCoverSize)
                            .clip(CircleShape)
                            .clickable(onClick = onOpenFullVideo),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // factory builds the PlayerView once. update runs on recomposition and
                        // reassigns player, so a different exoPlayer instance is attached to the
                        // existing view. Built-in controls stay hidden, and zoom mode crops the
                        // video to fill the circular clip.
                        AndroidView(
                            factory = { ctx ->
                                PlayerView(ctx).apply {
                                    player = exoPlayer
                                    useController = false
                                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                    layoutParams = FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT
                                    )
                                }
                            },
                            update = { view ->
                                view.player = exoPlayer
                                view.useController = false
                                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                        // Declared after the player view, so the Box draws the watermark above the
                        // video.
                        VideoWatermarkOverlay(
                            videoWatermark,
                            Modifier.fillMaxSize(),
                            26.dp
                        )
                    }

                    // weight(1f) gives this column the row width left between the cover and the
                    // button. clickable comes before padding, so the padded area also opens the
                    // full video.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(onClick = onOpenFullVideo)
                            .padding(horizontal = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A null title or artist shows an em dash, so each line keeps its height.
                        Text(
                            text = video.title ?: "—",
                            fontSize = 14.sp,
                            lineHeight = 18.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            text = video.artist ?: "—",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            text = "MV · 侧滑隐藏 · 点此回到播放页",
                            fontSize = 10.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // The icon only mirrors isPlaying; the caller must pass the new value after
                    // onPlayPause for it to change.
                    IconButton(onClick = onPlayPause) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying) "暂停" else "播放",
                            modifier = Modifier.size(36.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }

        // Horizontal padding is the layout metric plus 4dp, capped at 16dp. For example, 14dp
        // becomes 16dp (not 18dp), and 8dp becomes 12dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = (m.miniPlayerHorizontalPadding + 4.dp).coerceAtMost(16.dp)
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // While dragging, the label shows the draft fraction times the polled duration rather
            // than the stale position. For example, 0.5 × 200000 ms gives 100000 ms, shown as
            // "1:40".
            Text(
                text = formatTimeMs(if (sliderDragging.value) sliderDraft.floatValue.let { v -> (v * durationMs).toLong() } else progressMs),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The thumb follows the draft while dragging and the polled fraction otherwise. On
            // release, the draft becomes milliseconds: 0.25 × 180000 gives onSeek(45000). Clearing
            // the flag afterwards relaunches polling. The slider is disabled until a positive
            // duration has been polled, so no seek is computed against a zero duration.
            Slider(
                value = if (sliderDragging.value) sliderDraft.floatValue else progress,
                onValueChange = { v ->
                    sliderDragging.value = true
                    sliderDraft.floatValue = v
                },
                onValueChangeFinished = {
                    val seekTo = (sliderDraft.floatValue * durationMs).toLong().coerceAtLeast(0L)
                    onSeek(seekTo)
                    sliderDragging.value = false
                },
                modifier = Modifier
                    .weight(1f)
                    .height(28.dp),
                enabled = durationMs > 0,
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.secondary,
                    activeTrackColor = MaterialTheme.colorScheme.secondary,
                    inactiveTrackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
                )
            )
            // Shows the last polled duration, which stays "0:00" until the provider reports a
            // positive value.
            Text(
                text = formatTimeMs(durationMs),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
