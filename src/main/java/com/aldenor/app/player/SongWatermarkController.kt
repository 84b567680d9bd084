/*
 * Plays a short cue sound when playback of an online track enters one of the configured time
 * ranges, given in seconds. bind() supplies the player, and onNewPlayback resets the fired set and
 * decides whether the track counts as online. notifyIsPlayingChanged starts or stops a 250 ms poll
 * on the main looper. Each tick checks the config and the current position, fires each range once,
 * and forgets fired ranges after a backward jump of more than 800 ms. Every cue uses a fresh
 * MediaPlayer that replaces the previous one.
 */
package com.aldenor.app.player

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import com.aldenor.app.models.Song
import com.aldenor.app.models.WatermarkSongDto
import java.util.Locale

/**
 * 每首歌独立水印：播放到 [WatermarkSongDto.timeRanges] 中的时间段时播放 [WatermarkSongDto.audioUrl] 提示音。
 */
class SongWatermarkController(
    private val context: Context,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var boundPlayer: ExoPlayer? = null
    private var dingPlayer: MediaPlayer? = null
    /**
     * Holds the keys of ranges already fired. Each key is built from the range index and its
     * whole-second bounds.
     */
    private var playedKeys = mutableSetOf<String>()
    private var onlineOnly = false
    /**
     * Position seen by the previous tick, used to detect a backward jump.
     */
    private var lastPositionMs = 0L

    @Volatile
    var config: WatermarkSongDto? = null

    /**
     * 播放中每 [pollIntervalMs] 轮询一次位置；后退超过 800 ms 时清空已播标记以便重新触发。
     */
    private val pollIntervalMs = 250L
    private val tickAction = Runnable {
        val p = boundPlayer ?: return@Runnable
        // A paused player ends the loop without rescheduling, and only startTicking resumes it.
        if (!p.isPlaying) {
            return@Runnable
        }
        // Offline tracks keep polling without firing, so the loop stays alive whatever the later
        // checks decide.
        if (!onlineOnly) {
            scheduleNext()
            return@Runnable
        }
        val c = config
        val url = c?.audioUrl?.trim()?.takeIf { it.isNotEmpty() }
        // The config is re-read on every tick, so enabling it or changing it takes effect on the
        // next poll.
        if (c == null || !c.enabled || url.isNullOrEmpty()) {
            scheduleNext()
            return@Runnable
        }
        val ranges = c.timeRanges.orEmpty().filter { it.end >= it.start }
        if (ranges.isEmpty()) {
            scheduleNext()
            return@Runnable
        }
        val ms = p.currentPosition
        // For example, last 30000 and now 29100 clears the set, while 29300, which is only 700 ms
        // back, does not.
        if (ms < lastPositionMs - 800) {
            playedKeys.clear()
        }
        lastPositionMs = ms
        val posSec = ms / 1000.0
        for (index in ranges.indices) {
            val r = ranges[index]
            val s = r.start
            val e = r.end
            if (posSec < s) continue
            // Range index 2 spanning 10.5..12.9 gives the key "2_10_12".
            val key = "${index}_${s.toInt()}_${e.toInt()}"
            if (key in playedKeys) continue
            // A range fires only when a tick lands inside it, and at most once until the set is
            // cleared.
            if (posSec in s..e) {
                playedKeys.add(key)
                playDing(url)
            }
        }
        scheduleNext()
    }

    private fun scheduleNext() {
        // Removing first keeps a single pending tick. No tick is posted once the player is
        // unbound.
        handler.removeCallbacks(tickAction)
        if (boundPlayer != null) {
            handler.postDelayed(tickAction, pollIntervalMs)
        }
    }

    private fun startTicking() {
        handler.removeCallbacks(tickAction)
        if (boundPlayer == null) return
        // lastPositionMs keeps the last tick's position, so a seek back while not playing (or
        // buffering after it) still clears the played set.
        handler.post(tickAction)
    }

    private fun stopTicking() {
        handler.removeCallbacks(tickAction)
    }

    /** 新曲换源后调：清空已播、判定是否在线、未播则不打点（由 [notifyIsPlayingChanged] 启动）。 */
    fun onNewPlayback(song: Song, mediaUriOrUrl: String) {
        playedKeys.clear()
        lastPositionMs = 0L
        // Decides online versus local for the new track. The flag is recomputed here on each track
        // change.
        onlineOnly = shouldApplyWatermark(song, mediaUriOrUrl)
        stopTicking()
        if (onlineOnly && boundPlayer != null && boundPlayer!!.isPlaying) {
            startTicking()
        }
    }

    fun notifyIsPlayingChanged(playing: Boolean) {
        if (playing) {
            startTicking()
        } else {
            stopTicking()
        }
    }

    private fun playDing(url: String) {
        try {
            // A new cue releases the previous player, cutting off any cue still sounding.
            dingPlayer?.release()
            val mp = MediaPlayer()
            // Held at once, so a player whose data source fails is released by the next cue or release().
            dingPlayer = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            mp.setDataSource(context, Uri.parse(url))
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { m ->
                m.release()
                if (dingPlayer == m) {
                    dingPlayer = null
                }
            }
            mp.setOnErrorListener { m, _, _ ->
                m.release()
                if (dingPlayer == m) {
                    dingPlayer = null
                }
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked.
                true
            }
            mp.prepareAsync()
        } catch (_: Exception) {
        }
    }

    fun release() {
        stopTicking()
        dingPlayer?.release()
        dingPlayer = null
        // With the player unbound, a tick that is still pending ends without rescheduling.
        boundPlayer = null
    }

    /**
     * A track counts as online unless the song has a local content URI or the media string uses a
     * file: or content: scheme. Any other scheme counts as online.
     */
    private fun shouldApplyWatermark(song: Song, mediaUriOrUrl: String): Boolean {
        if (!song.localContentUri.isNullOrBlank()) {
            return false
        }
        val l = mediaUriOrUrl.lowercase(Locale.ROOT)
        if (l.startsWith("file:") || l.startsWith("content:")) {
            return false
        }
        return true
    }

    fun bind(exo: ExoPlayer) {
        // Binding does not start polling. That waits for onNewPlayback or notifyIsPlayingChanged.
        boundPlayer = exo
    }
}
