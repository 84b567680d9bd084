package com.aldenor.app

import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.aldenor.stub.StandInBackend
import com.aldenor.stub.StandInBackend.USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Waits (real time) until [check] holds. Robolectric's clocks stand still unless moved: standing
 * in for the device's clock, this moves the main looper's clock and Compose's clock along with
 * the real time that passes, so timed work (the progress ticker, the guest-limit check, the
 * watermark's ticks, ExoPlayer's work loop) runs as it would on a device.
 */
internal fun AppRule.awaitOn(timeoutMs: Long = 15_000, check: () -> Boolean) {
    val realStart = System.currentTimeMillis()
    val end = realStart + timeoutMs
    val looperStart = SystemClock.uptimeMillis()
    val composeStart = mainClock.currentTime
    while (true) {
        val now = System.currentTimeMillis()
        val looperBehind = looperStart + (now - realStart) - SystemClock.uptimeMillis()
        if (looperBehind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(looperBehind))
        val composeBehind = composeStart + (now - realStart) - mainClock.currentTime
        if (composeBehind > 0) mainClock.advanceTimeBy(composeBehind, ignoreFrameDuration = true)
        shadowOf(Looper.getMainLooper()).idle()
        // Waiting for Compose to be idle is safe only with the clock moved by hand.
        if (!mainClock.autoAdvance) waitForIdle()
        if (check()) return
        if (now > end) throw AssertionError("timed out; windows show: ${screenTexts()}")
        Thread.sleep(40)
    }
}

/** Lets [ms] of real (and app) time pass. */
internal fun AppRule.letTimePass(ms: Long) {
    val until = System.currentTimeMillis() + ms
    awaitOn { System.currentTimeMillis() >= until }
}

internal fun AppRule.tapDescribed(desc: String) {
    awaitOn { described(desc) }
    onAllNodes(hasContentDescription(desc) and hasClickAction())[0].performClick()
}

internal fun AppRule.tapText(text: String) {
    awaitOn { hasText(text) }
    onAllNodesWithText(text)[0].performClick()
}

private fun sliderUpTo(max: Float) = SemanticsMatcher("slider 0..$max") {
    it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == max
}

/** Drags the (first) seek slider, a 0..1 fraction of the song, to [fraction] and lets go. */
internal fun AppRule.seekTo(fraction: Float) {
    awaitOn {
        onAllNodes(sliderUpTo(1f)).fetchSemanticsNodes().firstOrNull()?.config
            ?.contains(SemanticsProperties.Disabled) == false
    }
    onAllNodes(sliderUpTo(1f))[0].performSemanticsAction(SemanticsActions.SetProgress) { it(fraction) }
}

/** Drags the volume slider (0..100) to [percent] and lets go. */
internal fun AppRule.setVolume(percent: Int) =
    onNode(sliderUpTo(100f)).performSemanticsAction(SemanticsActions.SetProgress) { it(percent.toFloat()) }

internal fun AppRule.volumeShown(): Float? =
    onNode(sliderUpTo(100f)).fetchSemanticsNode().config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current

/**
 * The player screen: opening a song loads it, its lyrics and its play URL, plays it and records
 * the play; its controls, the queue sheet and the library sheet. Playback runs along the app's
 * clock through [PacedAudioTrack]; the end of a song is reached by seeking near it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PlayerJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = USER)
    @get:Rule(order = 1) val rule = mainActivityRule()

    private val holder get() = rule.appViewModel.playerHolder

    private fun song(id: Int) = StandInBackend.songs.first { it.id == id }

    private fun currentId() = holder.currentSong.value?.id

    /** From home, signed in: closes the announcement and opens [title] from the hot list. */
    private fun openFromHome(title: String) {
        rule.closeStartAnnouncement()
        rule.tapText(title)
        rule.awaitOn { holder.isPlaying.value && rule.described("暂停") }
    }

    @Test
    fun openingASongLoadsItAndItsLyricsPlaysItsPlayUrlAndRecordsThePlay() {
        openFromHome("晨光序曲")
        // The stand-in's play_url serves a 40 s tone (the song's record says 215 s): the player
        // plays that URL.
        rule.awaitOn { rule.hasText("0:40") && holder.duration() == StandInBackend.MEDIA_SECONDS * 1000L }
        assertEquals(1, currentId())
        // Synced lyrics: one line a timed LRC line, the tags dropped.
        assertTrue(rule.hasText("第一缕光落在窗台"))
        assertTrue(rule.hasText("晨光序曲 - 林岚"))
        rule.awaitOn { StandInBackend.user(USER).history.first() == 1 && song(1).playCount == 121 }
    }

    @Test
    fun plainLyricsShowAsOneText() {
        openFromHome("雨夜书信")
        rule.awaitOn { rule.hasText("雨落在信纸上\n字迹慢慢晕开", substring = true) }
        assertTrue(!rule.hasText("字迹慢慢晕开"))
    }

    @Test
    fun aSongTheBackendNoLongerHasShowsItsErrorAndRetryLoadsIt() {
        rule.closeStartAnnouncement()
        rule.awaitOn { rule.hasText("雨夜书信") }
        song(2).status = "pending"
        rule.tapText("雨夜书信")
        rule.awaitOn { rule.hasText("歌曲不存在") && rule.hasText("重试") }
        assertEquals(null, currentId())
        song(2).status = "active"
        rule.tapText("重试")
        rule.awaitOn { rule.hasText("雨落在信纸上", substring = true) && holder.isPlaying.value }
        assertEquals(2, currentId())
        rule.awaitOn { song(2).playCount == 81 }
    }

    @Test
    fun playPauseSeekRepeatAndVolumeDriveThePlayer() {
        openFromHome("晨光序曲")
        rule.tapDescribed("暂停")
        rule.awaitOn { !holder.isPlaying.value && rule.described("播放") }
        val at = holder.currentPosition()
        rule.tapDescribed("播放")
        rule.awaitOn { holder.isPlaying.value && holder.currentPosition() > at }

        rule.seekTo(0.5f)
        rule.awaitOn { holder.currentPosition() in 20_000L..30_000L }

        rule.tapDescribed("循环：关")
        rule.awaitOn { holder.repeatMode.value == 1 && rule.described("单曲循环") }
        rule.tapDescribed("单曲循环")
        rule.awaitOn { holder.repeatMode.value == 2 && rule.described("列表循环") }
        rule.tapDescribed("列表循环")
        rule.awaitOn { holder.repeatMode.value == 0 && rule.described("循环：关") }

        rule.setVolume(40)
        rule.awaitOn { holder.volumePercent.value == 40 && rule.volumeShown() == 40f }
        val prefs = rule.appViewModel.getApplication<Application>().getSharedPreferences("aldenor_player", Context.MODE_PRIVATE)
        assertEquals(40, prefs.getInt("aldenor_volume", -1))
    }

    @Test
    fun previousNextAndTheQueueSheetMoveThroughTheQueue() {
        // The hot list by plays is the queue: 山海之间, 晨光序曲, 雨夜书信, 星河独白, 海边的信.
        openFromHome("晨光序曲")
        assertEquals(listOf(3, 1, 2, 4, 101), rule.appViewModel.playerQueue.value.map { it.id })
        rule.tapDescribed("下一首")
        rule.awaitOn { currentId() == 2 && rule.hasText("雨落在信纸上", substring = true) }
        rule.tapDescribed("上一首")
        rule.awaitOn { currentId() == 1 && rule.hasText("第一缕光落在窗台") }
        rule.tapDescribed("上一首")
        rule.awaitOn { currentId() == 3 && rule.hasText("山海之间") && holder.isPlaying.value }
        rule.onAllNodes(hasContentDescription("上一首"))[0].assertIsNotEnabled()

        rule.tapDescribed("播放列表")
        rule.awaitOn { rule.hasText("▶ 山海之间 · 周屿") && rule.hasText("海边的信 · 阿屿") }
        // Tapping the song that already plays changes nothing and leaves the sheet open.
        rule.tapText("▶ 山海之间 · 周屿")
        rule.letTimePass(1_000)
        assertTrue(rule.hasText("海边的信 · 阿屿"))
        assertEquals(3, currentId())
        rule.tapText("海边的信 · 阿屿")
        rule.awaitOn { currentId() == 101 && !rule.hasText("海边的信 · 阿屿") && holder.isPlaying.value }
        rule.onAllNodes(hasContentDescription("下一首"))[0].assertIsNotEnabled()
    }

    @Test
    fun atTheEndOfASongInListModeTheNextOneOpensAndTheLastWrapsToTheFirst() {
        openFromHome("星河独白")
        rule.tapDescribed("循环：关")
        rule.tapDescribed("单曲循环")
        rule.awaitOn { holder.repeatMode.value == 2 }
        rule.seekTo(0.95f)
        rule.awaitOn { currentId() == 101 && rule.hasText("海边的信") && holder.isPlaying.value }
        rule.awaitOn { song(101).playCount == 41 }
        rule.seekTo(0.95f)
        rule.awaitOn { currentId() == 3 && rule.hasText("山海之间") && holder.isPlaying.value }
    }

    @Test
    fun repeatOneLoopsTheSongAndRepeatOffStopsAfterTheLast() {
        // 海边的信 ends the hot list.
        openFromHome("海边的信")
        rule.tapDescribed("循环：关")
        rule.awaitOn { holder.repeatMode.value == 1 }
        rule.seekTo(0.95f)
        rule.awaitOn { holder.currentPosition() in 1L..10_000L && holder.isPlaying.value }
        assertEquals(101, currentId())
        rule.tapDescribed("单曲循环")
        rule.tapDescribed("列表循环")
        rule.awaitOn { holder.repeatMode.value == 0 }
        rule.seekTo(0.95f)
        rule.awaitOn { !holder.isPlaying.value && rule.described("播放") }
        rule.letTimePass(1_000)
        assertEquals(101, currentId())
    }

    @Test
    fun repeatOnePickedBeforeAnyPlayerExistsLoopsTheFirstSongPlayed() {
        rule.closeStartAnnouncement()
        // The play URL can't be had, so the song shows but nothing plays yet.
        StandInBackend.unreachable = "/api/play_url"
        rule.tapText("晨光序曲")
        rule.tapDescribed("循环：关")
        rule.awaitOn { holder.repeatMode.value == 1 && rule.described("单曲循环") }
        StandInBackend.unreachable = null
        rule.tapDescribed("下一首")
        rule.awaitOn { currentId() == 2 && holder.isPlaying.value }
        rule.seekTo(0.95f)
        rule.awaitOn { holder.currentPosition() in 1L..10_000L && holder.isPlaying.value }
        assertEquals(2, currentId())
    }

    @Test
    fun theLibrarySheetPlaysAChosenCategorysSong() {
        openFromHome("晨光序曲")
        rule.tapDescribed("乐库")
        rule.awaitOn { rule.hasText("全部") && rule.hasText("摇滚") }
        rule.tapText("摇滚")
        rule.awaitOn { rule.hasText("星河独白") && !rule.hasText("雨夜书信") }
        rule.tapText("星河独白")
        rule.awaitOn { currentId() == 4 && holder.isPlaying.value && !rule.hasText("摇滚") }
        assertEquals(listOf(3, 4), rule.appViewModel.playerQueue.value.map { it.id })
        rule.awaitOn { song(4).playCount == 51 }
    }
}

