/*
 * Owns one lazily built ExoPlayer and a PlayerNotificationManager bound to it, and exposes the
 * loaded Video and the playing state as StateFlows. The first call to player() or play() builds
 * the player, links its isPlaying listener to the flow and attaches the notification. The
 * notification's listener starts or stops PlaybackForegroundService as the notification turns
 * ongoing or not. play() loads one media item with title, artist and artwork metadata taken from
 * the Video, while the transport methods do nothing before a player exists. stopAndClear() empties
 * the player but keeps it, whereas release() drops both the player and the notification manager,
 * so the next call builds them again.
 */
package com.aldenor.app.player

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerNotificationManager
import com.aldenor.app.MainActivity
import com.aldenor.app.R
import com.aldenor.app.models.Video
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 视频/音频播放器持有者，首次使用时创建 [ExoPlayer]。
 * 系统通知（媒体控制）由 [PlayerNotificationManager] 挂到同一 [ExoPlayer]。
 */
class VideoPlayerHolder(private val appContext: Context) {

    /**
     * Null until ensurePlayer() runs, and null again after release(); every public method except
     * play() and player() reads it without creating it.
     */
    private var _exo: ExoPlayer? = null
    /**
     * Set by attachPlaybackNotifications() and cleared only by release(); while it is non-null, no
     * second manager is built.
     */
    private var playerNotificationManager: PlayerNotificationManager? = null

    private val _currentVideo = MutableStateFlow<Video?>(null)
    val currentVideo: StateFlow<Video?> = _currentVideo.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * A supervisor job, so one failed child does not cancel the scope; release() cancels only its
     * children, which leaves the scope usable for a player built later.
     */
    private val notifJob = SupervisorJob()
    private val notifScope = CoroutineScope(notifJob + Dispatchers.Main.immediate)

    private fun attachPlaybackNotifications(exo: ExoPlayer) {
        if (playerNotificationManager != null) return
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front instead
        // of stacking a new one; NEW_TASK is required because the intent is fired from a
        // non-activity context.
        val launchIntent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later; UPDATE_CURRENT
        // refreshes an existing intent with request code 1.
        val contentPi = PendingIntent.getActivity(
            appContext,
            1,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val adapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
            // Falls back from player metadata to the current Video's title, then to an empty
            // string, because the title must not be null.
            override fun getCurrentContentTitle(player: Player): CharSequence =
                player.mediaMetadata.title ?: _currentVideo.value?.title ?: ""

            override fun getCurrentContentText(player: Player): CharSequence? =
                player.mediaMetadata.artist ?: _currentVideo.value?.artist

            override fun getCurrentLargeIcon(
                player: Player,
                callback: PlayerNotificationManager.BitmapCallback,
            ): Bitmap? {
                // Takes the first non-blank of cover and coverPath. For example, cover "  " with
                // coverPath "/img/a.jpg" yields "/img/a.jpg", which does not start with "http" and
                // so gets the fixed base prefix.
                val v = _currentVideo.value ?: return null
                val raw = v.cover?.trim()?.takeIf { it.isNotEmpty() }
                    ?: v.coverPath?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return null
                val url = if (raw.startsWith("http")) raw else "https://media.example".trimEnd('/') + raw
                // Returning null shows no icon for now; the loader gets the callback so a bitmap
                // can arrive later, and it gets notifScope, whose children release() cancels.
                MediaArtworkLoader.loadForNotification(appContext, url, callback, notifScope)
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
                // An ongoing notification is passed to the service under NOTIFICATION_ID_VIDEO so
                // the service can run in the foreground with it; a non-ongoing one tells the
                // service to leave the foreground instead.
                if (ongoing) {
                    ContextCompat.startForegroundService(
                        appContext,
                        Intent(appContext, PlaybackForegroundService::class.java).apply {
                            action = PlaybackForegroundService.ACTION_UPDATE_NOTIFICATION
                            putExtra(PlaybackForegroundService.EXTRA_NOTIFICATION, notification)
                            putExtra(
                                PlaybackForegroundService.EXTRA_NOTIFICATION_ID,
                                PlaybackForegroundService.NOTIFICATION_ID_VIDEO,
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

            // Cancellation, whether by the user or by detaching the player, also ends the
            // foreground state.
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                appContext.startService(
                    Intent(appContext, PlaybackForegroundService::class.java).apply {
                        action = PlaybackForegroundService.ACTION_STOP_FOREGROUND
                    },
                )
            }
        }

        // Uses the same NOTIFICATION_ID_VIDEO that onNotificationPosted passes to the service, and
        // creates its channel from the given name and description resources.
        val builder = PlayerNotificationManager.Builder(
            appContext,
            PlaybackForegroundService.NOTIFICATION_ID_VIDEO,
            "aldenor_video_playback",
        )
            .setSmallIconResourceId(R.drawable.ic_stat_music)
            .setChannelNameResourceId(R.string.channel_playback_name)
            .setChannelDescriptionResourceId(R.string.channel_playback_description)
            .setMediaDescriptionAdapter(adapter)
            .setNotificationListener(listener)

        // The fast-forward, rewind and stop buttons are turned off before the player is bound.
        playerNotificationManager = builder.build().also { pnm ->
            pnm.setUseFastForwardAction(false)
            pnm.setUseRewindAction(false)
            pnm.setUseStopAction(false)
            pnm.setPlayer(exo)
        }
    }

    private fun detachPlaybackNotifications() {
        playerNotificationManager?.setPlayer(null)
        playerNotificationManager = null
    }

    private fun ensurePlayer(): ExoPlayer {
        _exo?.let { return it }
        // 双重检查，保证只创建一个 ExoPlayer。
        synchronized(this) {
            _exo?.let { return it }
            val built = ExoPlayer.Builder(appContext).build()
            // Mirrors ExoPlayer's isPlaying into the flow, so collectors follow pauses and
            // buffering without polling.
            built.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _isPlaying.value = isPlaying
                }
            })
            _exo = built
            // Attaching inside the lock creates the player and its notification together, exactly
            // once.
            attachPlaybackNotifications(built)
            return built
        }
    }

    /** Returns the shared player. Creates on first call. */
    fun player(): ExoPlayer = ensurePlayer()

    /**
     * Replaces whatever was loaded with a single item. The Video is published before setMediaItem,
     * so the notification adapter, which falls back to it, already sees it.
     */
    fun play(video: Video, url: String) {
        val exo = ensurePlayer()
        _currentVideo.value = video
        val coverRaw = video.cover?.trim()?.takeIf { it.isNotEmpty() }
            ?: video.coverPath?.trim()?.takeIf { it.isNotEmpty() }
        exo.setMediaItem(
            MediaItem.Builder()
                .setUri(url)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(video.title ?: "")
                        .setArtist(video.artist ?: "")
                        .apply {
                            // The artwork URI uses the same cover selection and prefix rule as
                            // getCurrentLargeIcon.
                            if (!coverRaw.isNullOrEmpty()) {
                                val coverUrl = if (coverRaw.startsWith("http")) coverRaw
                                else "https://media.example".trimEnd('/') + coverRaw
                                setArtworkUri(Uri.parse(coverUrl))
                            }
                        }
                        .build()
                )
                .build()
        )
        exo.prepare()
        exo.playWhenReady = true
        // Rebinds the notification after stopAndClear() has detached it.
        playerNotificationManager?.setPlayer(exo)
    }

    fun pause() { _exo?.pause() }

    fun togglePlayPause() {
        _exo?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    fun seekTo(ms: Long) { _exo?.seekTo(ms) }

    fun currentPosition(): Long = _exo?.currentPosition ?: 0L

    /**
     * While the length is unknown, ExoPlayer reports C.TIME_UNSET, which is negative; takeIf maps
     * that value and 0 to 0L, so callers only ever get 0 or a positive length.
     */
    fun duration(): Long = _exo?.duration?.takeIf { it > 0 } ?: 0L

    fun stopAndClear() {
        // 先摘除通知会话再 stop/clear。
        playerNotificationManager?.setPlayer(null)
        // The player and its listener stay alive, so a later play() reuses them.
        _exo?.let {
            it.stop()
            it.clearMediaItems()
        }
        _currentVideo.value = null
        _isPlaying.value = false
    }

    fun release() {
        // Cancels coroutines running in notifScope, such as pending artwork loads, before the
        // notification is detached.
        notifJob.cancelChildren()
        detachPlaybackNotifications()
        // After this, ensurePlayer() builds a new player and, because the manager was set to null,
        // a new notification as well.
        _exo?.release()
        _exo = null
        _currentVideo.value = null
        _isPlaying.value = false
    }
}
