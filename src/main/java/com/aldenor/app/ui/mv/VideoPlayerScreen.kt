/*
 * Shows one video with its title, artist, a seek slider and a play toggle. Until a video and URL
 * arrive, it shows either an error with retry or a spinner. Progress is polled from
 * VideoPlayerHolder into local state; the slider writes a draft value while dragged and seeks on
 * release. A fullscreen flag both opens a dialog player and hides the system bars. Helpers such as
 * FullscreenPlayerContent are constructed with that state and invoked at once.
 */
package com.aldenor.app.ui.mv

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.aldenor.app.models.Video
import com.aldenor.app.models.WatermarkVideoDto
import com.aldenor.app.player.VideoPlayerHolder
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import kotlinx.coroutines.delay

/**
 * The opt-in is required because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoPlayerScreen(
    video: Video?,
    videoUrl: String?,
    videoLoadError: String?,
    onRetryLoad: () -> Unit,
    videoPlayerHolder: VideoPlayerHolder,
    onBackClick: () -> Unit,
    onPayDownloadClick: (() -> Unit)?,
    videoWatermark: WatermarkVideoDto?
) {
    val m = LocalAppLayoutMetrics.current
    // Fetched from the holder on each recomposition and passed to the frame helpers.
    val exo = videoPlayerHolder.player()
    val playing = videoPlayerHolder.isPlaying.collectAsState()
    // One flag drives both the dialog and the system bar effect.
    val fullscreenState = remember { mutableStateOf(false) }
    val timeSliderDraggingState = remember { mutableStateOf(false) }
    // Holds the slider position as a fraction from 0 to 1 while the thumb is dragged.
    val sliderDraft = remember { mutableFloatStateOf(0f) }
    val progressMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }

    // Polls the player while the slider is not dragged, so the thumb follows playback.
    LaunchedEffect(video?.id, timeSliderDraggingState.value) {
        // Returning here ends this run; the effect restarts when the drag flag flips back to
        // false.
        if (timeSliderDraggingState.value) return@LaunchedEffect
        // Runs until the effect is cancelled by a new video id, a drag starting, or the screen
        // leaving composition.
        while (true) {
            progressMs.longValue = videoPlayerHolder.currentPosition()
            durationMs.longValue = videoPlayerHolder.duration()
            // A 400 ms pause gives about two and a half updates per second.
            delay(400)
        }
    }

    // Fullscreen hides the system bars; leaving fullscreen or the screen shows them again.
    val view = LocalView.current
    DisposableEffect(fullscreenState.value) {
        // The cast gives null when the view's context is not itself an Activity, such as a wrapped
        // context, and then nothing is hidden.
        val window = (view.context as? Activity)?.window
        if (fullscreenState.value && window != null) {
            val controller = WindowCompat.getInsetsController(window, view)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            SystemBarsRestore(controller)
        } else {
            // DisposableEffect needs a result even when there is nothing to undo.
            EmptyDisposable()
        }
    }

    // The dialog is drawn on top of the scaffold, which stays composed underneath.
    if (fullscreenState.value) {
        Dialog(
            onDismissRequest = EmptyAction,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The trailing () invokes the helper object right after building it.
            FullscreenPlayerContent(videoWatermark, exo, fullscreenState)()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { NavigationBackButton(onBackClick)() },
                actions = { with(TopBarActions(onPayDownloadClick, fullscreenState)) { invoke() } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = m.playerHorizontalPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Order matters: an error wins over loading, so a failure with no video still shows
            // retry and back.
            when {
                videoLoadError != null -> {
                    Text(text = videoLoadError, color = MaterialTheme.colorScheme.error)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(onClick = onRetryLoad) { Text(text = "重试") }
                        OutlinedButton(onClick = onBackClick) { Text(text = "返回") }
                    }
                }
                // Shows a spinner while either the video or its URL is still null.
                video == null || videoUrl == null -> CircularProgressIndicator()
                else -> {
                    // weight with fill = false lets the frame take up to the remaining height
                    // without being stretched, leaving room for the text and controls below.
                    BoxWithConstraints(
                        modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                        contentAlignment = Alignment.Center
                    ) {
                        with(ResponsivePlayerFrame(fullscreenState, videoWatermark, exo)) { invoke() }
                    }
                    // A missing title or artist shows as empty text.
                    Text(text = video.title ?: "", style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = video.artist ?: "",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Both helpers are rebuilt on each recomposition.
                    val onSeek = SeekHandler(videoPlayerHolder)
                    val onDraggingChange = TimeSliderDraggingSetter(timeSliderDraggingState)
                    val duration = durationMs.longValue
                    // At 30000 ms of 120000 the slider shows 0.25, and a zero or negative duration
                    // gives 0 instead of a division. Releasing at a draft of 0.25 seeks to 0.25 ×
                    // 120000 = 30000 ms.
                    val progress = if (duration > 0) progressMs.longValue.toFloat() / duration else 0f
                    // The first move marks the drag, which stops polling; the seek is sent before
                    // the flag is cleared, so polling restarts from the new position.
                    Slider(
                        value = if (timeSliderDraggingState.value) sliderDraft.floatValue else progress,
                        onValueChange = { v ->
                            onDraggingChange(true)
                            sliderDraft.floatValue = v
                        },
                        onValueChangeFinished = {
                            onSeek((sliderDraft.floatValue * duration).toLong().coerceAtLeast(0L))
                            onDraggingChange(false)
                        },
                        enabled = duration > 0,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The play icon follows the collected isPlaying state.
                    IconButton(onClick = TogglePlayPauseAction(videoPlayerHolder)) {
                        PlayPauseIcon(playing)()
                    }
                }
            }
        }
    }
}
