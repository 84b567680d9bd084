package com.aldenor.app

import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.Song
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.player.PlayerScreen
import com.aldenor.app.util.isGuestLimitedOnlinePlayback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Player route: loads the song and its lyrics, starts playback, ticks the progress,
// and wires queue navigation, sharing and the pay-download dialog into PlayerScreen.
@Composable
fun PlayerRoute(
    songId: Int?,
    appViewModel: AppViewModel,
    authViewModel: AuthViewModel,
    favoriteIds: Set<Int>,
    onBack: () -> Unit,
    onNavigateToSong: (Int) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var song by remember { mutableStateOf<Song?>(null) }
    var lyrics by remember { mutableStateOf<String?>(null) }
    var lyricsSynced by remember { mutableStateOf(false) }
    var songLoadError by remember { mutableStateOf<String?>(null) }
    var songLoadRetry by remember { mutableIntStateOf(0) }
    var showPayDownloadDialog by remember { mutableStateOf(false) }
    var payDownloadAmount by remember { mutableIntStateOf(0) }
    var payDownloadCoinName by remember { mutableStateOf("") }
    val player = appViewModel.playerHolder
    val currentUser by authViewModel.user.collectAsState()
    val isPlaying by player.isPlaying.collectAsState()
    val repeatMode by player.repeatMode.collectAsState()
    val volumePercent by player.volumePercent.collectAsState()
    val playerQueue by appViewModel.playerQueue.collectAsState()

    // Re-runs when the song id, the queue or the retry counter changes; bumping songLoadRetry is
    // the only way to reload the same id after an error.
    LaunchedEffect(songId, playerQueue, songLoadRetry) {
        if (songId == null) {
            song = null
            lyrics = null
            lyricsSynced = false
            songLoadError = "无效的歌曲"
            return@LaunchedEffect
        }
        val fromQueue = playerQueue.firstOrNull { it.id == songId }
        // A queued song with a non-blank local URI is used as is, with no request and no lyrics;
        // isNullOrBlank also covers a song that is not in the queue.
        if (!fromQueue?.localContentUri.isNullOrBlank()) {
            songLoadError = null
            song = fromQueue
            lyrics = null
            lyricsSynced = false
            return@LaunchedEffect
        }
        // State is cleared before the request so the screen shows loading, not the previous song,
        // while it runs.
        song = null
        lyrics = null
        lyricsSynced = false
        songLoadError = null
        try {
            val r = withContext(Dispatchers.IO) { ApiLyrics.songR(songId) }
            if (!r.isSuccessful) {
                // The backend's own message is preferred; the HTTP code is shown only when it
                // gives none.
                songLoadError = r.backendErrorMessage() ?: "加载失败（HTTP ${r.code()}）"
                return@LaunchedEffect
            }
            val body = r.body()
            if (body == null) {
                songLoadError = "未获取到歌曲信息"
                return@LaunchedEffect
            }
            // The song is published before lyrics are fetched, so playback can start regardless of
            // the lyrics call; if that call throws, the error below is set while song stays set.
            song = body
            val lyricsResp = withContext(Dispatchers.IO) { ApiLyrics.lyricsR(songId) }
            val lb = lyricsResp.body()
            lyrics = lb?.lyrics
            // A missing lyrics body leaves lyrics null and synced false.
            lyricsSynced = lb?.synced == true
        } catch (e: Exception) {
            // A blank exception message falls back to the generic network text.
            songLoadError = e.message?.takeIf { it.isNotBlank() } ?: "网络异常，请稍后重试"
        }
    }

    // 同一首已在播放时不要重复 play()
    LaunchedEffect(songId, song?.id, song?.localContentUri) {
        if (songId == null) return@LaunchedEffect
        val s = song
        // Skips a song still left over from the previous id while the new one loads.
        if (s == null || s.id != songId) return@LaunchedEffect
        // Keyed on id and local URI, so a recomposed Song with the same id and URI does not
        // restart playback.
        if (player.shouldReusePlaybackFor(songId)) return@LaunchedEffect
        val localUri = s.localContentUri
        if (!localUri.isNullOrBlank()) {
            try {
                player.play(s, localUri)
            } catch (e: Exception) {
                player.postPlaybackUserMessage(
                    "无法播放本地文件：${e.message ?: "请确认已通过系统授权访问该文件"}",
                )
            }
            return@LaunchedEffect
        }
        try {
            // Request failures get a fixed message, play() failures get the exception message;
            // both return early, so recordPlay runs only after play() returned.
            val r = withContext(Dispatchers.IO) { ApiLyrics.playR(s) }
            val url = r.body()?.url
            if (url == null) {
                player.postPlaybackUserMessage("无法获取在线播放地址，请检查网络或稍后再试")
                return@LaunchedEffect
            }
            try {
                player.play(s, url)
            } catch (e: Exception) {
                player.postPlaybackUserMessage(
                    "无法开始播放：${e.message ?: "网络异常或服务不可用"}",
                )
                return@LaunchedEffect
            }
        } catch (_: Exception) {
            player.postPlaybackUserMessage("无法开始播放：网络异常或服务不可用")
            return@LaunchedEffect
        }
        // Failures of this follow-up call are ignored; playback has already started.
        try {
            withContext(Dispatchers.IO) { ApiLyrics.recordPlay(s) }
        } catch (_: Exception) {
        }
    }

    // The handler captures this composition's songId and queue, so it is reinstalled when they
    // change and cleared on dispose.
    DisposableEffect(songId, playerQueue) {
        player.setListLoopAdvanceHandler {
            val list = playerQueue
            val idx = songId?.let { id -> list.indexOfFirst { it.id == id } } ?: -1
            // Advances only when the current song is in the queue and not last; at the end of the
            // list nothing happens.
            if (idx >= 0 && idx < list.size - 1) {
                appViewModel.restoreMiniPlayerAfterPlay()
                onNavigateToSong(list[idx + 1].id)
            }
        }
        onDispose { player.setListLoopAdvanceHandler(null) }
    }

    var progress by remember { mutableStateOf(0L) }
    var duration by remember { mutableStateOf(0L) }
    var pauseProgressTicker by remember { mutableStateOf(false) }
    // Polls every 500 ms; while PlayerScreen pauses the ticker, the loop keeps running but stops
    // overwriting progress and duration.
    LaunchedEffect(pauseProgressTicker) {
        while (true) {
            delay(500)
            if (!pauseProgressTicker) {
                progress = player.currentPosition()
                duration = player.duration()
            }
        }
    }

    val sid = song?.id
    val playerQueueForNav = playerQueue
    val currentIndexInQueue = sid?.let { id -> playerQueueForNav.indexOfFirst { it.id == id } } ?: -1
    // Navigation needs at least two queued songs and the current song in the queue; an index of -1
    // disables both directions.
    val hasQueueForNav = playerQueueForNav.size > 1
    val canGoPrevious = hasQueueForNav && currentIndexInQueue > 0
    val canGoNext = hasQueueForNav && currentIndexInQueue >= 0 && currentIndexInQueue < playerQueueForNav.size - 1

    if (showPayDownloadDialog) {
        AlertDialog(
            onDismissRequest = { showPayDownloadDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val s = song ?: return@TextButton
                        scope.launch {
                            showPayDownloadDialog = false
                        }
                    },
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showPayDownloadDialog = false }) { Text("取消") }
            },
            title = { Text("付费下载") },
            text = {
                Text("将消耗 $payDownloadAmount $payDownloadCoinName，是否继续？")
            },
        )
    }

    // Guests on limited online playback cannot seek past 35 000 ms, so a seek to 60 000 becomes 35
    // 000; signed-in users are not capped.
    PlayerScreen(
        song = song,
        lyrics = lyrics,
        songLoadError = songLoadError,
        onRetrySongLoad = { songLoadRetry++ },
        onBack = onBack,
        isPlaying = isPlaying,
        progress = progress,
        duration = duration,
        onTogglePlayPause = { player.togglePlayPause() },
        onSeek = { ms ->
            val user = currentUser
            val s = song
            val limited = user == null && isGuestLimitedOnlinePlayback(s)
            val maxSeek = if (limited) 35_000L else Long.MAX_VALUE
            player.seekTo(ms.coerceAtMost(maxSeek))
        },
        isFavorite = song?.let { favoriteIds.contains(it.id) } == true,
        onFavorite = { song?.let { s -> appViewModel.toggleFavorite(s) } },
        canDownload = song?.isMusician != true && song?.localContentUri == null,
        isOnlineSong = song?.localContentUri == null,
        lyricsSynced = lyricsSynced,
        volumePercent = volumePercent,
        onVolumePreview = player::setPlayerVolumeOnly,
        onVolumePercent = player::setVolumePercent,
        onPauseProgressTicker = { pauseProgressTicker = it },
        repeatMode = repeatMode,
        onCycleRepeatMode = { player.cycleRepeatMode() },
        canGoPrevious = canGoPrevious,
        canGoNext = canGoNext,
        onPlayPrevious = {
            val idx = currentIndexInQueue
            if (idx > 0) {
                appViewModel.restoreMiniPlayerAfterPlay()
                onNavigateToSong(playerQueue[idx - 1].id)
            }
        },
        onPlayNext = {
            val idx = currentIndexInQueue
            if (idx >= 0 && idx < playerQueue.size - 1) {
                appViewModel.restoreMiniPlayerAfterPlay()
                onNavigateToSong(playerQueue[idx + 1].id)
            }
        },
        queue = playerQueue,
        currentSongId = sid ?: 0,
        onJumpToQueueSong = { targetId ->
            if (sid == null || targetId != sid) {
                appViewModel.restoreMiniPlayerAfterPlay()
                onNavigateToSong(targetId)
            }
        },
        onPlayQueuePick = { picked, queueList ->
            appViewModel.restoreMiniPlayerAfterPlay()
            appViewModel.stopVideoForAudio()
            appViewModel.setPlayerQueue(queueList)
            onNavigateToSong(picked.id)
        },
        favoriteSongIds = favoriteIds,
        onFavoriteSong = { s -> appViewModel.toggleFavorite(s) },
        onShare = {
            song?.let { s ->
                val text = if (!s.localContentUri.isNullOrBlank()) {
                    "${s.title ?: ""} — ${s.artist ?: ""}\n（本地音乐）"
                } else {
                    "${s.title ?: ""} — ${s.artist ?: ""}\n${"https://www.share-site.example".trimEnd('/')}/player/${s.id}"
                }
                // Local songs are shared as title and artist only, with no link; online songs get
                // a /player/<id> link built from the song id.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                    putExtra(Intent.EXTRA_SUBJECT, s.title)
                }
                // The chooser asks for a target app on every share.
                context.startActivity(Intent.createChooser(intent, "分享"))
            }
        },
        onDownload = {
            song?.let { s ->
                scope.launch {
                }
            }
        },
        spectrumLevels = player.spectrumAnalyzer.levels,
        onApplyTheme = { theme -> appViewModel.applyRemoteTheme(theme) },
    )
}
