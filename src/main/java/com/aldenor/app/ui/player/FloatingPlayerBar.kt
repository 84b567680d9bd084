/*
 * Draws a compact now-playing bar with three stacked parts: a swipeable row (spinning cover, title
 * and artist, transport and repeat buttons), a seek row (elapsed time, slider, total time), and a
 * spectrum strip. Playback position is not passed in as state. A coroutine calls the two provider
 * lambdas every 400 ms and stores the results locally. That loop is suspended while the user drags
 * the slider, so the drag value controls the thumb until the seek is sent. A second coroutine,
 * keyed on isPlaying and the song id, drives the cover rotation. Every tap and the final seek
 * position go straight back out through the callbacks.
 */
package com.aldenor.app.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.aldenor.app.models.Song
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * Formats milliseconds as minutes and zero-padded seconds, truncating the remainder. For example,
 * 125_400 ms becomes 125 s and prints "2:05". Minutes never roll into hours, so 3_725_000 ms
 * prints "62:05". Negative input is clamped to "0:00".
 */
internal fun formatTimeMs(ms: Long): String {
    if (ms < 0) return "0:00"
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/** The repeat button's icon and description; the full player's controls use it too. */
internal fun repeatModeIcon(repeatMode: Int): Pair<ImageVector, String> =
    when (repeatMode) {
        // 1：单曲循环，2：列表循环，其他：关闭
        1 -> Pair(Icons.Default.RepeatOne, "单曲循环")
        // List repeat and off return the same icon and differ only in description. The caller's
        // tint is what tells them apart on screen.
        2 -> Pair(Icons.Default.Repeat, "列表循环")
        else -> Pair(Icons.Default.Repeat, "循环：关")
    }

/**
 * The progress and duration lambdas are called by the bar itself on a timer, not read once. The
 * swipe callback defaults to a no-op, so the swipe gesture does nothing unless a handler is
 * supplied.
 */
@Composable
fun FloatingPlayerBar(
    song: Song,
    isPlaying: Boolean,
    repeatMode: Int,
    spectrumLevelsFlow: StateFlow<FloatArray>,
    canPrev: Boolean,
    canNext: Boolean,
    progressMsProvider: () -> Long,
    durationMsProvider: () -> Long,
    onOpenFullPlayer: () -> Unit,
    onPlayPause: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    onCycleRepeat: () -> Unit,
    /** 侧滑整行后调用 */
    onSwipeDismiss: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Supplies the horizontal padding shared by all three rows.
    val metrics = LocalAppLayoutMetrics.current
    // Local copies of the polled values. Both start at 0, so the slider stays disabled and both
    // labels show "0:00" until the first poll.
    var progressMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // Keyed on the song id, so switching songs creates a fresh Animatable and the cover snaps back
    // to 0 degrees.
    val coverSpin = remember(song.id) { Animatable(0f) }
    // Pausing cancels this effect, which cancels the running animateTo and leaves the cover at its
    // current angle. Resuming starts the next turn from coverSpin.value, so the spin continues
    // without a jump. Each turn is 360 degrees over 10 s at constant speed.
    LaunchedEffect(isPlaying, song.id) {
        if (!isPlaying) return@LaunchedEffect
        while (true) {
            coverSpin.animateTo(
                coverSpin.value + 360f,
                animationSpec = tween(10_000, easing = LinearEasing),
            )
        }
    }
    val cover =
        song.cover?.let {
            // Values already starting with http are used as-is. Anything else is treated as a path
            // and appended to the base host, with trimEnd removing trailing slashes from the base
            // first. A null cover falls back to an empty model.
            if (it.startsWith("http")) it else "https://content.example".trimEnd('/') + it
        } ?: ""

    // sliderDragging switches the slider and the elapsed label from polled progress to
    // sliderDraft, a 0..1 fraction of the duration.
    var sliderDragging by remember { mutableStateOf(false) }
    var sliderDraft by remember { mutableFloatStateOf(0f) }

    // Keyed on sliderDragging as well as the song. The first drag change therefore cancels
    // polling, and progressMs freezes. When the drag ends the effect restarts and reads the
    // providers immediately, without waiting 400 ms.
    LaunchedEffect(song.id, sliderDragging) {
        if (sliderDragging) return@LaunchedEffect
        while (true) {
            progressMs = progressMsProvider()
            durationMs = durationMsProvider()
            delay(400)
        }
    }
    val fraction =
        when {
            // With progress 30_000 and duration 120_000 the fraction is 0.25. An unknown or zero
            // duration yields 0 instead of dividing by zero.
            durationMs > 0 -> progressMs.toFloat() / durationMs
            else -> 0f
        }
    // While dragging, the polled fraction is ignored, so timer updates cannot pull the thumb away
    // from the finger.
    val sliderValue =
        if (sliderDragging) sliderDraft else fraction

    // 主题渐变背景
    val bg =
        Brush.horizontalGradient(
            colors =
                listOf(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                    MaterialTheme.colorScheme.secondary.copy(alpha = 0.10f),
                    MaterialTheme.colorScheme.tertiary.copy(alpha = 0.08f),
                ),
        )
    // 侧滑仅作用于封面、标题与按钮这一块，不含进度条与律动条
    Column(modifier = modifier.fillMaxWidth().background(bg)) {
        // Only this inner column is passed to the swipe layer; the seek row and spectrum strip
        // below sit outside it.
        MiniPlayerSwipeLayer(onDismissSwipe = onSwipeDismiss) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // 顶部分割线
                HorizontalDivider(
                    thickness = 1.dp,
                    color = themedGlassOutlineColor(alpha = 0.18f),
                )
                // The text column takes weight 1, so on narrow widths it shrinks and ellipsizes
                // while the four buttons keep their size.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = metrics.miniPlayerHorizontalPadding,
                                vertical = 6.dp,
                            ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The rotation is read inside graphicsLayer, so each animation frame updates
                    // only the layer and does not recompose the bar. Rotating before clipping to a
                    // circle keeps the spinning square image round.
                    AsyncImage(
                        model = cover,
                        contentDescription = null,
                        modifier =
                            Modifier
                                .size(48.dp)
                                .graphicsLayer { rotationZ = coverSpin.value }
                                .clip(CircleShape)
                                .alpha(0.72f)
                                .clickable(onClick = onOpenFullPlayer),
                        contentScale = ContentScale.Crop,
                    )
                    // The padding comes after clickable, so the padded area also opens the full
                    // player.
                    Column(
                        modifier =
                            Modifier
                                .weight(1f)
                                .clickable(onClick = onOpenFullPlayer)
                                .padding(horizontal = 4.dp),
                    ) {
                        // A missing title or artist is shown as a dash.
                        Text(
                            song.title ?: "—",
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            song.artist ?: "—",
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // 操作提示（单独一行）
                        Text(
                            "侧滑隐藏 · 点选歌曲恢复 · 点此进播放页",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontSize = 10.sp,
                        )
                    }
                    // Both skip buttons are disabled when the caller reports nothing to move to.
                    IconButton(onClick = onPrev, enabled = canPrev) { prevIcon() }
                    // The play/pause icon and its description follow isPlaying, so they flip only
                    // once the caller passes the new state back in.
                    IconButton(onClick = onPlayPause) {
                        Icon(
                            if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = if (isPlaying) "暂停" else "播放",
                            modifier = Modifier.size(36.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                    IconButton(onClick = onNext, enabled = canNext) { nextIcon() }
                    // The tints follow the same cases as repeatModeIcon. Single repeat uses
                    // primary, list repeat uses tertiary, and off or any unknown value is dimmed.
                    IconButton(onClick = onCycleRepeat) {
                        val rep = repeatModeIcon(repeatMode)
                        val repTint =
                            when (repeatMode) {
                                1 -> MaterialTheme.colorScheme.primary
                                2 -> MaterialTheme.colorScheme.tertiary
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                        Icon(
                            rep.first,
                            contentDescription = rep.second,
                            tint = repTint,
                        )
                    }
                }
            }
        }
        // The padding is the metric plus 4 dp, capped at 16 dp. For example, a 14 dp metric gives
        // 18 dp, which is clamped to 16.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = (metrics.miniPlayerHorizontalPadding + 4.dp).coerceAtMost(16.dp),
                    ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // During a drag this shows where the seek will land, not the current position. A draft
            // of 0.5 on a 200_000 ms track prints "1:40".
            Text(
                formatTimeMs(if (sliderDragging) (sliderDraft * durationMs).toLong() else progressMs),
                style = MaterialTheme.typography.labelSmall,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The seek is sent only when the drag finishes, using the last draft times the polled
            // duration, floored at 0. Clearing sliderDragging afterwards restarts polling. The
            // slider is enabled only once a positive duration has been polled.
            Slider(
                value = sliderValue,
                onValueChange = {
                    sliderDragging = true
                    sliderDraft = it
                },
                onValueChangeFinished = {
                    onSeek((sliderDraft * durationMs).toLong().coerceAtLeast(0L))
                    sliderDragging = false
                },
                enabled = durationMs > 0L,
                modifier = Modifier.weight(1f).height(28.dp),
                colors =
                    SliderDefaults.colors(
                        thumbColor = MaterialTheme.colorScheme.primary,
                        activeTrackColor = MaterialTheme.colorScheme.primary,
                        inactiveTrackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.20f),
                    ),
            )
            // The total duration comes from the same poll and does not change during a drag.
            Text(
                formatTimeMs(durationMs),
                style = MaterialTheme.typography.labelSmall,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // 底部律动条
        PlayerRhythmSpectrumStrip(
            spectrumLevelsFlow = spectrumLevelsFlow,
            isPlaying = isPlaying,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = metrics.miniPlayerHorizontalPadding,
                        end = metrics.miniPlayerHorizontalPadding,
                        bottom = 6.dp,
                    ),
            height = 26.dp,
        )
    }
}
