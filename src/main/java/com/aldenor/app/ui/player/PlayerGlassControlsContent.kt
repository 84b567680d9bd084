/*
 * Captures player-control values and callbacks once at construction and forwards them unchanged to
 * PlayerGlassControls when invoked inside composition. Each instance holds fixed values, so
 * showing new progress, volume, favorite or playback state takes a new instance. Only the spectrum
 * levels arrive as a StateFlow whose contents can change after construction.
 */
package com.aldenor.app.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.aldenor.app.models.Song
import com.aldenor.app.ui.theme.AppLayoutMetrics

import kotlinx.coroutines.flow.StateFlow

/**
 * The fields match PlayerGlassControls parameters one to one, except song, which is reduced to its
 * id when invoked.
 */
internal class PlayerGlassControlsContent(
    private val landscape: Boolean,
    private val layoutMetrics: AppLayoutMetrics,
    private val spectrumStripH: Dp,
    private val song: Song,
    private val progress: Long,
    private val duration: Long,
    private val volumePercent: Int,
    private val spectrumLevelsFlow: StateFlow<FloatArray>,
    private val isPlaying: Boolean,
    private val showFavoriteAction: Boolean,
    private val isFavorited: Boolean,
    private val showDownloadAction: Boolean,
    private val repeatMode: Int,
    private val canPrev: Boolean,
    private val canNext: Boolean,
    private val onSeek: (Long) -> Unit,
    private val onVolumeUiPercent: (Int) -> Unit,
    private val onVolumeCommitted: (Int) -> Unit,
    private val onProgressSliderDraggingChange: (Boolean) -> Unit,
    private val onFavoriteClick: () -> Unit,
    private val onDownloadClick: () -> Unit,
    private val onShareClick: () -> Unit,
    private val onPlayPause: () -> Unit,
    private val onPrev: () -> Unit,
    private val onNext: () -> Unit,
    private val onCycleRepeat: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Every argument is passed by name, so reordering constructor fields cannot swap
        // parameters of the same type, such as the many () -> Unit callbacks or the Boolean flags.
        PlayerGlassControls(
            landscape = landscape,
            layoutMetrics = layoutMetrics,
            spectrumStripH = spectrumStripH,
            songId = song.id,
            progress = progress,
            duration = duration,
            volumePercent = volumePercent,
            spectrumLevelsFlow = spectrumLevelsFlow,
            isPlaying = isPlaying,
            showFavoriteAction = showFavoriteAction,
            isFavorited = isFavorited,
            showDownloadAction = showDownloadAction,
            repeatMode = repeatMode,
            canPrev = canPrev,
            canNext = canNext,
            onSeek = onSeek,
            onVolumeUiPercent = onVolumeUiPercent,
            onVolumeCommitted = onVolumeCommitted,
            onProgressSliderDraggingChange = onProgressSliderDraggingChange,
            onFavoriteClick = onFavoriteClick,
            onDownloadClick = onDownloadClick,
            onShareClick = onShareClick,
            onPlayPause = onPlayPause,
            onPrev = onPrev,
            onNext = onNext,
            onCycleRepeat = onCycleRepeat,
        )
    }
}
