/*
 * Owns one lazily built ExoPlayer and exposes its playback state as StateFlows. The first play()
 * builds the player through ensurePlayer(), which wires listeners that push play state, errors,
 * track end and audio session changes into those flows, binds the watermark controller and
 * attaches a media notification. Audio output is teed to the spectrum analyzer through the
 * renderers factory, and the analyzer is also attached to each audio session id. Volume is
 * persisted in SharedPreferences while repeat mode stays in memory. release() tears the player
 * down and resets the session, error, playing and song flows, so a later play() builds a fresh
 * player.
 */
package com.aldenor.app.player

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerNotificationManager
import com.aldenor.app.MainActivity
import com.aldenor.app.R
import com.aldenor.app.models.Song
import com.aldenor.app.models.WatermarkSongDto
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerHolder(private val appContext: Context) {

    /**
     * Null until the first play(); assigned only inside ensurePlayer's synchronized block and
     * cleared by release().
     */
    private var _player: ExoPlayer? = null

    /** 系统播放通知；首次创建 player 时挂上。 */
    private var playerNotificationManager: PlayerNotificationManager? = null

    /**
     * Fed PCM through spectrumPcmSink and also attached to the audio session id, both from play()
     * and from the analytics callback.
     */
    val spectrumAnalyzer = PlayerSpectrumAnalyzer()
    private val spectrumPcmSink = SpectrumPcmBufferSink(spectrumAnalyzer)
    /**
     * The same processor goes into the lazily built factory, which is reused for every player this
     * holder builds.
     */
    private val spectrumTeeProcessor = TeeAudioProcessor(spectrumPcmSink)

    // ─── Exo / audio session ────────────────────────────────────────────────

    /** 带 TeeAudioProcessor 的渲染工厂：音频输出前把 PCM 交给频谱分析。 */
    private val aldeNorRenderersFactory by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // PUBLICATION mode lets concurrent first callers each run the initializer, but all of them
        // see the first value published.
        AldeNorRenderersFactory(appContext, spectrumTeeProcessor)
    }

    /** 当前音频 session id；播放时与 session 变化时更新。 */
    private val _audioSessionId = MutableStateFlow(0)
    /**
     * Starts at 0 and is set to C.AUDIO_SESSION_ID_UNSET by release().
     */
    val audioSessionId: StateFlow<Int> = _audioSessionId.asStateFlow()

    /**
     * The only key written to this private preferences file is the volume.
     */
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ─── Reactive state ──────────────────────────────────────────────────────

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()

    /** Cycles through 0..2; 1 loops the current track. */
    private val _repeatMode = MutableStateFlow(0)
    /**
     * Values 0 and 2 both map to REPEAT_MODE_OFF in applyRepeatToPlayer; only 1 changes Exo's
     * mode.
     */
    val repeatMode: StateFlow<Int> = _repeatMode.asStateFlow()
    /**
     * Restored and clamped at construction, so a stored 150 reads as 100 and a missing key also
     * gives 100.
     */
    private val _volumePercent = MutableStateFlow(
        prefs.getInt(KEY_VOLUME, 100).coerceIn(0, 100),
    )
    val volumePercent: StateFlow<Int> = _volumePercent.asStateFlow()

    /** 播放过程中的错误说明，供 UI 层消费。 */
    private val _playbackError = MutableStateFlow<String?>(null)
    /**
     * Holds either a formatted Exo error or a message from postPlaybackUserMessage; cleared by
     * play(), clearPlaybackError() and release().
     */
    val playbackError: StateFlow<String?> = _playbackError.asStateFlow()
    /**
     * Bound to each new player in ensurePlayer, then told about each new track and each play state
     * change.
     */
    private val songWatermark = SongWatermarkController(appContext)

    /**
     * With a SupervisorJob, one failed artwork load does not cancel the others. Cancelling its
     * children in release() stops any loads still pending and keeps the scope for a later player.
     */
    private val notifJob: CompletableJob = SupervisorJob()
    /**
     * Main.immediate runs artwork work on the main thread without re-dispatching when the caller
     * is already there.
     */
    private val notifScope = CoroutineScope(notifJob + Dispatchers.Main.immediate)

    /** Invoked when a track ends while repeat mode is not single-track. */
    var listLoopAdvanceHandler: (() -> Unit)? = null

    // ─── Player lifecycle ────────────────────────────────────────────────────

    private fun ensurePlayer(): ExoPlayer =
        _player ?: synchronized(this) {
            _player ?: run {
                // Allowing cross-protocol redirects lets an http URL that redirects to https, or
                // the reverse, still load.
                val http = DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                // DefaultDataSource serves local schemes such as file and content itself and hands
                // network URIs to the http factory above.
                val ds = DefaultDataSource.Factory(appContext, http)
                val built = ExoPlayer
                    .Builder(appContext)
                    .setRenderersFactory(aldeNorRenderersFactory)
                    .setMediaSourceFactory(DefaultMediaSourceFactory(ds))
                    .build()
                // The player starts stopped and at the stored volume, e.g. 80 percent becomes
                // 0.8f; play() applies repeat mode and starts playback.
                built.repeatMode = Player.REPEAT_MODE_OFF
                built.playWhenReady = false
                built.volume = _volumePercent.value / 100f
                songWatermark.bind(built)
                built.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) {
                        _isPlaying.value = playing
                        songWatermark.notifyIsPlayingChanged(playing)
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // With repeat mode 0 or 2, a finished track hands control to the owner's
                        // handler, which is asked to advance.
                        if (playbackState == Player.STATE_ENDED && _repeatMode.value != 1) {
                            listLoopAdvanceHandler?.invoke()
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Exo errors become a readable string that stays in the flow until the
                        // next play() or clear.
                        _playbackError.value = describePlaybackError(error)
                    }
                })
                built.addAnalyticsListener(object : AnalyticsListener {
                    override fun onAudioSessionIdChanged(
                        eventTime: AnalyticsListener.EventTime,
                        audioSessionId: Int,
                    ) {
                        _audioSessionId.value = audioSessionId
                        // The analyzer is re-attached whenever Exo reports a new session.
                        spectrumAnalyzer.attach(audioSessionId)
                    }
                })
                _player = built
                // Only one manager exists at a time; because detach nulls it, a player built after
                // release() gets a new one.
                attachPlaybackNotifications(built)
                built
            }
        }

    private fun attachPlaybackNotifications(exo: ExoPlayer) {
        if (playerNotificationManager != null) return
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking
        // another copy.
        val sessionIntent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with UPDATE_CURRENT shares one PendingIntent slot; FLAG_IMMUTABLE
        // satisfies the mutability flag newer Android requires.
        val contentPi = PendingIntent.getActivity(
            appContext,
            0,
            sessionIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val adapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun getCurrentContentTitle(player: Player): CharSequence {
                // The title falls back from the item's metadata to the song model, then to a fixed
                // literal.
                return player.mediaMetadata.title ?: _currentSong.value?.title ?: "AldeNor"
            }

            override fun getCurrentContentText(player: Player): CharSequence? {
                return player.mediaMetadata.artist ?: _currentSong.value?.artist
            }

            override fun getCurrentLargeIcon(
                player: Player,
                callback: PlayerNotificationManager.BitmapCallback,
            ): Bitmap? {
                // Cover values starting with "http" are used as they are, and other values are
                // appended to a fixed host, e.g. "/img/a.jpg" becomes that host plus "/img/a.jpg";
                // a blank or missing cover gives no URL.
                val url = _currentSong.value?.cover?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { raw ->
                        if (raw.startsWith("http")) raw
                        else "https://media.example".trimEnd('/') + raw
                    }
                if (url != null) {
                    // The load runs on notifScope and is handed the callback; returning null right
                    // away posts the notification first without a large icon.
                    MediaArtworkLoader.loadForNotification(appContext, url, callback, notifScope)
                }
                return null
            }

            override fun createCurrentContentIntent(player: Player): PendingIntent? = contentPi
        }
        val listener = object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationPosted(
                notificationId: Int,
                notification: Notification,
                ongoing: Boolean,
            ) {
                // An ongoing notification is sent to the foreground service together with the
                // audio id; a non-ongoing one sends ACTION_STOP_FOREGROUND instead.
                if (ongoing) {
                    ContextCompat.startForegroundService(
                        appContext,
                        Intent(appContext, PlaybackForegroundService::class.java).apply {
                            action = PlaybackForegroundService.ACTION_UPDATE_NOTIFICATION
                            putExtra(PlaybackForegroundService.EXTRA_NOTIFICATION, notification)
                            putExtra(
                                PlaybackForegroundService.EXTRA_NOTIFICATION_ID,
                                PlaybackForegroundService.NOTIFICATION_ID_AUDIO,
                            )
                        },
                    )
                } else {
                    appContext.startService(
                        Intent(appContext, PlaybackForegroundService::class.java).apply {
                            action = PlaybackForegroundService.ACTION_STOP_FOREGROUND
                        },
                    )
                }
            }

            // Cancellation sends the same stop action whether or not the user dismissed the
            // notification.
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                appContext.startService(
                    Intent(appContext, PlaybackForegroundService::class.java).apply {
                        action = PlaybackForegroundService.ACTION_STOP_FOREGROUND
                    },
                )
            }
        }
        // The manager uses the same NOTIFICATION_ID_AUDIO that the listener passes to the service.
        val pnm = PlayerNotificationManager.Builder(
            appContext,
            PlaybackForegroundService.NOTIFICATION_ID_AUDIO,
            NOTIFICATION_CHANNEL_ID,
        )
            .setSmallIconResourceId(R.drawable.ic_stat_music)
            .setChannelNameResourceId(R.string.channel_playback_name)
            .setChannelDescriptionResourceId(R.string.channel_playback_description)
            .setMediaDescriptionAdapter(adapter)
            .setNotificationListener(listener)
            .build()
        // The fast-forward, rewind and stop buttons are turned off.
        pnm.setUseFastForwardAction(false)
        pnm.setUseRewindAction(false)
        pnm.setUseStopAction(false)
        // Handing the player over is what makes the manager start posting notifications.
        pnm.setPlayer(exo)
        playerNotificationManager = pnm
    }

    private fun detachPlaybackNotifications() {
        // Nulling the field lets attachPlaybackNotifications build a new manager for the next
        // player.
        playerNotificationManager?.setPlayer(null)
        playerNotificationManager = null
    }

    fun suppressMediaNotification() {
        // Unlike detach, this keeps the manager, so restoreMediaNotificationIfPossible can
        // reattach it to the same player.
        playerNotificationManager?.setPlayer(null)
    }

    fun restoreMediaNotificationIfPossible() {
        // Does nothing before the first play() or after release().
        val p = _player ?: return
        playerNotificationManager?.setPlayer(p)
    }

    /**
     * 当前仍是同一首、player 已有 MediaItem 且不处于 IDLE 时复用现有播放。
     */
    fun shouldReusePlaybackFor(songId: Int): Boolean {
        // All three checks must pass; e.g. after an error Exo drops to STATE_IDLE, so the same
        // song is set up again instead of being reused.
        val mem = _currentSong.value?.id == songId
        if (!mem) return false
        val p = _player ?: return false
        if (p.mediaItemCount <= 0) return false
        return p.playbackState != Player.STATE_IDLE
    }

    fun setSongWatermarkConfig(config: WatermarkSongDto?) {
        songWatermark.config = config
    }

    fun play(song: Song, mediaUriOrUrl: String) {
        // The error is cleared and the song published before the player exists, so state updates
        // even on the very first call.
        _playbackError.value = null
        _currentSong.value = song
        val p = ensurePlayer()
        // A freshly built player is always at REPEAT_MODE_OFF, so the stored mode has to be
        // applied here.
        applyRepeatToPlayer()
        songWatermark.onNewPlayback(song, mediaUriOrUrl)
        val item = MediaItem.Builder()
            .setUri(Uri.parse(mediaUriOrUrl))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(song.title.orEmpty())
                    .setArtist(song.artist.orEmpty())
                    .build(),
            )
            .apply {
                // A non-blank local MIME type is passed as a format hint; otherwise Exo infers the
                // format from the URI.
                song.localMimeType?.takeIf { it.isNotBlank() }?.let { setMimeType(it) }
            }
            .build()
        // setMediaItem replaces any previous item, so each play() starts a single track from its
        // beginning.
        p.setMediaItem(item)
        p.prepare()
        p.play()
        // 立即 attach 一次，不等 onAudioSessionIdChanged
        val sid = p.audioSessionId
        // If the id is still unset here, the analytics callback attaches the analyzer later.
        if (sid != C.AUDIO_SESSION_ID_UNSET) {
            _audioSessionId.value = sid
            spectrumAnalyzer.attach(sid)
        }
    }

    private fun applyRepeatToPlayer() {
        val p = _player ?: return
        p.repeatMode = when (_repeatMode.value) {
            1 -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    fun cycleRepeatMode() {
        // The mode steps 0 → 1 → 2 → 0, and each step is pushed straight to the player if one
        // exists.
        _repeatMode.value = (_repeatMode.value + 1) % 3
        applyRepeatToPlayer()
    }

    /** Sets player output only; does not persist to SharedPreferences. */
    fun setPlayerVolumeOnly(percent: Int) {
        // E.g. 250 is clamped to 1.0f; volumePercent keeps its old value.
        _player?.volume = percent.coerceIn(0, 100) / 100f
    }

    fun setVolumePercent(percent: Int) {
        val v = percent.coerceIn(0, 100)
        _volumePercent.value = v
        // apply() writes to disk asynchronously, while the flow and the player change at once.
        prefs.edit().putInt(KEY_VOLUME, v).apply()
        _player?.volume = v / 100f
    }

    fun pause() {
        _player?.pause()
    }

    fun resume() {
        val p = _player ?: return
        // A finished track is rewound first, because play() alone in STATE_ENDED does not restart
        // it.
        if (p.playbackState == Player.STATE_ENDED) {
            p.seekTo(0)
        }
        p.play()
    }

    fun togglePlayPause() {
        val p = _player ?: return
        // Branch order matters: a playing player pauses, an ended track restarts from 0, and any
        // other state just plays.
        when {
            p.isPlaying -> p.pause()
            p.playbackState == Player.STATE_ENDED -> {
                p.seekTo(0)
                p.play()
            }
            else -> p.play()
        }
    }

    fun seekTo(ms: Long) {
        _player?.seekTo(ms)
    }

    fun currentPosition(): Long = _player?.currentPosition ?: 0L

    /**
     * Exo reports C.TIME_UNSET, a negative value, until the duration is known, so 0 is returned
     * instead.
     */
    fun duration(): Long = _player?.duration?.takeIf { it > 0 } ?: 0L

    /**
     * The handler and pending artwork loads are dropped and the helpers released before the
     * player, and the notification is detached before Exo is released; repeat mode and volume
     * survive for the next play().
     */
    fun release() {
        listLoopAdvanceHandler = null
        notifJob.cancelChildren()
        songWatermark.release()
        spectrumAnalyzer.release()
        _audioSessionId.value = C.AUDIO_SESSION_ID_UNSET
        _playbackError.value = null
        detachPlaybackNotifications()
        _player?.release()
        _player = null
        _isPlaying.value = false
        _currentSong.value = null
    }

    fun clearPlaybackError() {
        _playbackError.value = null
    }

    /** 非 Exo 类的提示也通过 playbackError 发布。 */
    fun postPlaybackUserMessage(message: String) {
        _playbackError.value = message
    }

    companion object {
        private const val PREFS = "aldenor_player"
        private const val KEY_VOLUME = "aldenor_volume"
        private const val NOTIFICATION_CHANNEL_ID = "aldenor_playback"

        /**
         * Error code names are matched by substring and the first match wins, e.g.
         * ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT hits the IO_ branch rather than TIMEOUT.
         */
        private fun describePlaybackError(e: PlaybackException): String {
            val code = e.errorCodeName
            val label = when {
                code.contains("IO_", ignoreCase = true) ||
                    code.contains("NETWORK", ignoreCase = true) ||
                    code.contains("FILE_NOT_FOUND", ignoreCase = true) ||
                    code.contains("PERMISSION", ignoreCase = true) ||
                    code.contains("CLEARTEXT", ignoreCase = true) ->
                    "无法打开媒体（网络、存储空间或读取权限）"
                code.contains("PARSING", ignoreCase = true) ||
                    code.contains("UNSUPPORTED", ignoreCase = true) ->
                    "格式不支持或文件已损坏"
                code.contains("DECODER", ignoreCase = true) ->
                    "解码失败，本机可能不支持该编码"
                code.contains("TIMEOUT", ignoreCase = true) ->
                    "播放超时"
                else -> "播放异常"
            }
            // The detail in parentheses prefers the cause's message, then the exception's own
            // message, then the code name.
            val tail = e.cause?.message?.takeIf { it.isNotBlank() }
                ?: e.message?.takeIf { it.isNotBlank() }
                ?: code
            return "播放失败：$label（$tail）"
        }
    }
}
