package com.aldenor.app.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.aldenor.app.models.Category
import com.aldenor.app.models.Song
import com.aldenor.app.models.Theme
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import kotlinx.coroutines.flow.StateFlow

/** One timed LRC line. */
internal data class LrcLine(val timeMs: Long, val text: String)

private val lrcTimeTag = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")

/**
 * Every `[mm:ss.xx]` tag of a line gives one entry with the line's text, sorted by time; lines
 * without a time tag (e.g. `[ti:...]`) are dropped.
 */
internal fun parseLrc(lyrics: String): List<LrcLine> =
    lyrics.lines().flatMap { line ->
        val text = line.replace(lrcTimeTag, "").trim()
        lrcTimeTag.findAll(line).map { m ->
            val min = m.groupValues[1].toLong()
            val sec = m.groupValues[2].toDouble()
            LrcLine(min * 60_000 + (sec * 1000).toLong(), text)
        }.toList()
    }.sortedBy { it.timeMs }

/** The last line whose time has come, or -1 before the first line. */
internal fun currentLrcIndex(lines: List<LrcLine>, progressMs: Long): Int =
    lines.indexOfLast { it.timeMs <= progressMs }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    song: Song?,
    lyrics: String?,
    songLoadError: String?,
    onRetrySongLoad: () -> Unit,
    onBack: () -> Unit,
    isPlaying: Boolean,
    progress: Long,
    duration: Long,
    onTogglePlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    isFavorite: Boolean,
    onFavorite: () -> Unit,
    canDownload: Boolean,
    isOnlineSong: Boolean,
    lyricsSynced: Boolean,
    volumePercent: Int,
    onVolumePreview: (Int) -> Unit,
    onVolumePercent: (Int) -> Unit,
    onPauseProgressTicker: (Boolean) -> Unit = IgnoreBooleanChange,
    repeatMode: Int,
    onCycleRepeatMode: () -> Unit,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    onPlayPrevious: () -> Unit,
    onPlayNext: () -> Unit,
    queue: List<Song>,
    currentSongId: Int,
    onJumpToQueueSong: (Int) -> Unit,
    onPlayQueuePick: (Song, List<Song>) -> Unit,
    favoriteSongIds: Set<Int>,
    onFavoriteSong: (Song) -> Unit,
    onShare: () -> Unit = PlayerScreenEmptyAction,
    onDownload: () -> Unit = PlayerScreenEmptyAction,
    spectrumLevels: StateFlow<FloatArray>,
    onApplyTheme: (Theme) -> Unit = IgnoreThemeChange,
) {
    val metrics = LocalAppLayoutMetrics.current
    val landscape = metrics.screenWidthDp > metrics.screenHeightDp
    val showPlaylistSheet = remember { mutableStateOf(false) }
    val showLibrarySheet = remember { mutableStateOf(false) }
    val libCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val libCategoryId = remember { mutableStateOf<Int?>(null) }
    val libSongs = remember { mutableStateOf<List<Song>>(emptyList()) }

    // The library is fetched when its sheet opens and again for every category picked there.
    LaunchedEffect(showLibrarySheet.value, libCategoryId.value) {
        if (!showLibrarySheet.value) return@LaunchedEffect
        try {
            val body = fetchLibrary(libCategoryId).body() ?: return@LaunchedEffect
            libCategories.value = body.categories ?: emptyList()
            libSongs.value = body.songs ?: emptyList()
            body.theme?.let(onApplyTheme)
        } catch (_: Exception) {
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Spacer(modifier = Modifier.weight(1f))
            IconButton(onClick = remember { ShowPlaylistSheetAction(showPlaylistSheet) }) {
                Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "播放列表")
            }
            IconButton(onClick = remember { ShowLibrarySheetAction(showLibrarySheet) }) {
                Icon(Icons.Default.LibraryMusic, contentDescription = "乐库")
            }
        }
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            when {
                songLoadError != null ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(songLoadError, color = MaterialTheme.colorScheme.error)
                        Button(onClick = onRetrySongLoad) { Text("重试") }
                    }
                song == null -> CircularProgressIndicator()
                else -> {
                    val mainContent: @Composable (Dp) -> Unit = { bottomReserve ->
                        PlayerSongAndLyrics(song, lyrics, lyricsSynced, progress, bottomReserve)
                    }
                    val controls =
                        PlayerGlassControlsContent(
                            landscape = landscape,
                            layoutMetrics = metrics,
                            spectrumStripH = if (landscape) 20.dp else 32.dp,
                            song = song,
                            progress = progress,
                            duration = duration,
                            volumePercent = volumePercent,
                            spectrumLevelsFlow = spectrumLevels,
                            isPlaying = isPlaying,
                            showFavoriteAction = isOnlineSong,
                            isFavorited = isFavorite,
                            showDownloadAction = canDownload,
                            repeatMode = repeatMode,
                            canPrev = canGoPrevious,
                            canNext = canGoNext,
                            onSeek = onSeek,
                            onVolumeUiPercent = onVolumePreview,
                            onVolumeCommitted = onVolumePercent,
                            onProgressSliderDraggingChange = onPauseProgressTicker,
                            onFavoriteClick = onFavorite,
                            onDownloadClick = onDownload,
                            onShareClick = onShare,
                            onPlayPause = onTogglePlayPause,
                            onPrev = onPlayPrevious,
                            onNext = onPlayNext,
                            onCycleRepeat = onCycleRepeatMode,
                        )
                    if (landscape) {
                        Row(modifier = Modifier.fillMaxSize()) {
                            Box(modifier = Modifier.weight(1f)) { mainContent(0.dp) }
                            Box(modifier = Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                                controls()
                            }
                        }
                    } else {
                        // Portrait: the controls bar is measured first; the content fills the
                        // screen and keeps the bar's height free at its bottom.
                        SubcomposeLayout(modifier = Modifier.fillMaxSize()) { constraints ->
                            val barPlaceable =
                                subcompose("bar") { controls() }.first()
                                    .measure(constraints.copy(minWidth = 0, minHeight = 0))
                            val barH = barPlaceable.height
                            val mainPlaceable =
                                subcompose("main") { PlayerPortraitMainContent(mainContent, barH.toDp())() }
                                    .first()
                                    .measure(constraints)
                            layout(
                                constraints.maxWidth,
                                constraints.maxHeight,
                                placementBlock =
                                    PlayerPortraitBottomOverlayPlacement(mainPlaceable, barPlaceable, constraints, barH),
                            )
                        }
                    }
                }
            }
        }
    }

    if (showPlaylistSheet.value) {
        ModalBottomSheet(onDismissRequest = { showPlaylistSheet.value = false }) {
            LazyColumn(
                content = PlayerScreenQueueItems(queue, currentSongId, onJumpToQueueSong, showPlaylistSheet),
            )
        }
    }
    if (showLibrarySheet.value) {
        ModalBottomSheet(onDismissRequest = { showLibrarySheet.value = false }) {
            Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                PlayerScreenCategoryChips(libCategories, libCategoryId)()
            }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content =
                    PlayerScreenLazyColumnContent(
                        libSongs,
                        onPlayQueuePick,
                        favoriteSongIds,
                        onFavoriteSong,
                        showLibrarySheet,
                    ),
            )
        }
    }
}

@Composable
private fun PlayerSongAndLyrics(
    song: Song,
    lyrics: String?,
    lyricsSynced: Boolean,
    progress: Long,
    bottomReserve: Dp,
) {
    val metrics = LocalAppLayoutMetrics.current
    val cover =
        song.cover?.let {
            if (it.startsWith("http")) it else "https://content.example".trimEnd('/') + it
        } ?: ""
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(bottom = bottomReserve)
                .padding(horizontal = metrics.playerHorizontalPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AsyncImage(
            model = cover,
            contentDescription = null,
            modifier = Modifier.size(180.dp).clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
        )
        Text(
            song.title ?: "—",
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 12.dp),
        )
        Text(
            song.artist ?: "—",
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        PlayerLyrics(
            lyrics,
            lyricsSynced,
            progress,
            Modifier.fillMaxWidth().weight(1f).padding(vertical = 12.dp),
        )
    }
}

@Composable
private fun PlayerLyrics(lyrics: String?, lyricsSynced: Boolean, progress: Long, modifier: Modifier) {
    if (lyrics.isNullOrBlank()) return
    if (!lyricsSynced) {
        Text(
            lyrics,
            modifier = modifier.verticalScroll(rememberScrollState()),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    val lines = remember(lyrics) { parseLrc(lyrics) }
    val current = currentLrcIndex(lines, progress)
    val listState = rememberLazyListState()
    // Keeps the current line in view, two lines below the top.
    LaunchedEffect(current) {
        if (current >= 0) listState.animateScrollToItem((current - 2).coerceAtLeast(0))
    }
    LazyColumn(
        modifier = modifier,
        state = listState,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        items(lines.size) { i ->
            Text(
                lines[i].text,
                textAlign = TextAlign.Center,
                color =
                    if (i == current) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                fontWeight = if (i == current) FontWeight.Bold else null,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
    }
}
