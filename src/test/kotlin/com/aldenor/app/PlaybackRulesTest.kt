package com.aldenor.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.aldenor.app.player.PlaybackForegroundService
import com.aldenor.stub.StandInBackend
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Stands in for the device's media library: one local audio file, "海风" by "本地歌手", holding
 * the stand-in backend's tone.
 */
class OneSongMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // With no projection the cursor has just the ID and title columns. Every query gets the
        // same single row, whatever the uri or selection.
        val cols = projection ?: arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE)
        return MatrixCursor(cols).apply {
            addRow(cols.map {
                // Each requested column gets a value by name, and any column not listed here gets
                // null, so unknown projections still build a row.
                when (it) {
                    MediaStore.Audio.Media._ID -> 7L
                    MediaStore.Audio.Media.TITLE -> "海风"
                    MediaStore.Audio.Media.DISPLAY_NAME -> "haifeng.wav"
                    MediaStore.Audio.Media.ARTIST -> "本地歌手"
                    MediaStore.Audio.Media.ALBUM -> "本地"
                    // MediaStore durations are in milliseconds, so this reports 40 s.
                    MediaStore.Audio.Media.DURATION -> 40_000L
                    MediaStore.Audio.Media.MIME_TYPE -> "audio/wav"
                    else -> null
                }
            })
        }
    }

    /**
     * Ignores the uri and mode. Every open gets a fresh read-only descriptor of the one temp file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "audio/wav"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val file: File by lazy {
            File.createTempFile("haifeng", ".wav").apply {
                deleteOnExit()
                writeBytes(URL(StandInBackend.baseUrl + "media/song/1.wav").readBytes())
            }
        }

        /** Puts the file in the media library and grants the app the audio permission. */
        fun install() {
            // Reading the property forces the download now, before the provider is registered,
            // rather than during the app's first openFile.
            file
            // Registered under MediaStore.AUTHORITY, so the app's media-store queries and opens
            // reach this provider.
            Robolectric.setupContentProvider(OneSongMediaStore::class.java, MediaStore.AUTHORITY)
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        }
    }
}

/**
 * The rules playback rests on, run from MainActivity as a guest: the 35 s preview limit, sharing,
 * the spectrum, the song watermark and the playback notification. Playback runs along the app's
 * clock through [PacedAudioTrack]; the guest limit and the watermark times are reached by seeking
 * just before them and letting the song play on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PlaybackRulesTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = mainActivityRule()

    /**
     * Getters, so each read goes through the rule's current view model.
     */
    private val holder get() = rule.appViewModel.playerHolder
    private val app get() = rule.appViewModel.getApplication<Application>()

    /**
     * Returns only once the holder is playing, its current song has this title, and the pause
     * button is on screen.
     */
    private fun play(title: String) {
        rule.tapText(title)
        rule.awaitOn { holder.isPlaying.value && holder.currentSong.value?.title == title && rule.described("暂停") }
    }

    /**
     * Waits until the playlist button is gone, that is, until the player page has closed.
     */
    private fun back() {
        rule.tapDescribed("返回")
        rule.awaitOn { !rule.described("播放列表") }
    }

    /** A song playing under the tabs keeps Compose from ever being idle: pauses it, then goes back. */
    private fun pauseAndGoBack() {
        rule.tapDescribed("暂停")
        back()
    }

    /** Opens the local tab and plays the media library's one song. */
    private fun playLocal() {
        // The click-action filter picks the tappable tab among nodes showing 本地.
        rule.onNode(hasText("本地") and hasClickAction()).performClick()
        play("海风")
    }

    @Test
    fun aGuestsOnlineSongStopsAt35sWithTheSignInDialogAndSeeksAreCapped() {
        play("晨光序曲")
        // A seek to 0.25 later lands near 10 s, so the song runs about 40 s. That puts 0.8 near 32
        // s, and playing on hits the 35 s stop.
        rule.seekTo(0.8f)
        rule.awaitOn { rule.dialogShown() && !holder.isPlaying.value }
        // The stop lands exactly on the limit, not just near it.
        assertEquals(35_000L, holder.currentPosition())

        // Playing on after the stop only runs into the same stop.
        rule.dialogButtons()[0].performClick()
        rule.awaitOn { !rule.dialogShown() }
        // Resuming from 35 s at once hits the limit again.
        rule.tapDescribed("播放")
        rule.awaitOn { rule.dialogShown() && !holder.isPlaying.value }
        assertEquals(35_000L, holder.currentPosition())
        rule.dialogButtons()[0].performClick()
        rule.awaitOn { !rule.dialogShown() }

        // A seek past the limit lands on it, in the player and on the mini bar.
        rule.seekTo(0.25f)
        // A range, because the song keeps playing after the seek.
        rule.awaitOn { holder.currentPosition() in 9_000L..11_000L }
        rule.seekTo(0.95f)
        // 0.95 is about 38 s, past the limit, so the position is clamped to exactly 35 000.
        rule.awaitOn { holder.currentPosition() == 35_000L }
        back()
        // After back() the slider found is the mini bar's, so the same cap is checked there.
        rule.seekTo(0.25f)
        rule.awaitOn { holder.currentPosition() in 9_000L..11_000L }
        rule.seekTo(0.95f)
        rule.awaitOn { holder.currentPosition() == 35_000L }
    }

    @Test
    fun theDialogLeadsToSignInAndASignedInUserIsNotCapped() {
        play("晨光序曲")
        rule.seekTo(0.8f)
        rule.awaitOn { rule.dialogShown() && !holder.isPlaying.value }
        // Its buttons: close, register, log in.
        rule.dialogButtons()[2].performClick()
        rule.awaitOn { !rule.dialogShown() && rule.hasText("用户名") }
        rule.onNode(hasSetTextAction() and hasText("用户名")).performTextInput(StandInBackend.USER)
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput(StandInBackend.PASSWORD)
        rule.onNode(hasText("登录") and hasClickAction()).performClick()
        rule.closeStartAnnouncement()
        rule.tapDescribed("播放")
        rule.seekTo(0.95f)
        // Either the song has played beyond 36 s, or it has stopped at its end at 38 s or later.
        // Both are past the guest limit.
        rule.awaitOn { holder.currentPosition() > 36_000L || !holder.isPlaying.value && holder.currentPosition() >= 38_000L }
        assertFalse(rule.dialogShown())
    }

    @Test
    fun anOnlineSongSharesItsPlayerLinkALocalOneOnlyTitleAndArtist() {
        // Must come before the local tab is opened, so the library holds 海风.
        OneSongMediaStore.install()
        play("晨光序曲")
        rule.tapDescribed("分享")
        // Each call consumes the next started activity, so every share must start exactly one
        // chooser wrapping an ACTION_SEND.
        fun shared(): String? {
            val chooser = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            return send.getStringExtra(Intent.EXTRA_TEXT)
        }
        // Online format: title — artist, then a newline and the player link for song id 1.
        assertEquals("晨光序曲 — 林岚\nhttps://www.share-site.example/player/1", shared())

        pauseAndGoBack()
        playLocal()
        rule.tapDescribed("分享")
        // A local song has no link, only the marker line.
        assertEquals("海风 — 本地歌手\n（本地音乐）", shared())
    }

    @Test
    fun theSpectrumLevelsRiseWhileASongPlays() {
        // Robolectric's Visualizer gives no capture range, so the analyzer takes the decoded PCM.
        val levels = holder.spectrumAnalyzer.levels
        // Before anything plays, every band is zero.
        assertTrue(levels.value.all { it == 0f })
        play("晨光序曲")
        rule.awaitOn { levels.value.average() > 0.05 }
    }

    @Test
    fun anOnlineSongPlaysTheWatermarkOnceInItsRangeALocalOneNever() {
        // Robolectric's MediaPlayer plays whatever it is given (here as a 60 s clip); each one
        // created is one cue.
        val cues = mutableListOf<MediaPlayer>()
        // Every MediaPlayer created from here reports a 60 s clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { mp, _ -> cues += mp }
        OneSongMediaStore.install()
        // The data source the first cue is expected to carry.
        val watermark = DataSource.toDataSource(StandInBackend.baseUrl + "media/watermark.wav")

        // The stand-in configures one range, 10 s to 12 s.
        play("晨光序曲")
        rule.awaitOn { rule.appViewModel.watermarkConfig.value != null }
        // 0.225 of about 40 s is about 9 s, just before the 10–12 s range. The song then plays
        // through the range, and the wait ends past 12.5 s.
        rule.seekTo(0.225f)
        rule.awaitOn { holder.currentPosition() > 12_500L }
        assertEquals(1, cues.size)
        assertEquals(watermark, shadowOf(cues[0]).dataSource)
        // The cue is not only created but started.
        rule.awaitOn { shadowOf(cues[0]).state == ShadowMediaPlayer.State.STARTED }

        // Played once: the rest of the range and beyond bring no second cue.
        rule.awaitOn { holder.currentPosition() > 14_000L }
        assertEquals(1, cues.size)

        pauseAndGoBack()
        playLocal()
        // The local song crosses the same range, yet the cue count stays at one.
        rule.seekTo(0.225f)
        rule.awaitOn { holder.currentPosition() > 12_500L }
        assertEquals(1, cues.size)
    }

    @Test
    fun playingStartsTheForegroundServiceWithTheMediaNotificationAndPausingEndsIt() {
        val started = mutableListOf<Intent>()
        fun startedWith(action: String): Intent? {
            // nextStartedService removes each intent it returns. Draining into the list keeps
            // earlier intents for later lookups, and lastOrNull picks the newest with the action.
            while (true) started += shadowOf(app).nextStartedService ?: break
            return started.lastOrNull { it.action == action }
        }
        play("晨光序曲")
        rule.awaitOn { startedWith(PlaybackForegroundService.ACTION_UPDATE_NOTIFICATION) != null }
        val update = startedWith(PlaybackForegroundService.ACTION_UPDATE_NOTIFICATION)!!
        val n = update.getParcelableExtra(PlaybackForegroundService.EXTRA_NOTIFICATION, Notification::class.java)!!
        // The channel is looked up by the id the notification carries, so the check holds
        // whichever channel the app chose.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId)
        assertEquals(app.getString(R.string.channel_playback_name), channel.name)
        assertEquals(app.getString(R.string.channel_playback_description), channel.description)
        assertEquals("晨光序曲", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // Robolectric only records startService calls. The test builds the service itself and
        // delivers the recorded update intent to it.
        val controller = Robolectric.buildService(PlaybackForegroundService::class.java, update).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(PlaybackForegroundService.NOTIFICATION_ID_AUDIO, service.lastForegroundNotificationId)
        assertEquals(n, service.lastForegroundNotification)

        rule.tapDescribed("暂停")
        rule.awaitOn { startedWith(PlaybackForegroundService.ACTION_STOP_FOREGROUND) != null }
        // The stop intent goes to that same instance, so its shadow shows the foreground ending
        // and stopSelf.
        controller.get().onStartCommand(startedWith(PlaybackForegroundService.ACTION_STOP_FOREGROUND), 0, 2)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
    }
}
