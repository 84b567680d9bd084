package com.aldenor.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.aldenor.stub.StandInBackend.USER
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The mini player bar under the tabs once the player is left. Playback runs along the app's
 * clock through [PacedAudioTrack].
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MiniPlayerJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = USER)
    @get:Rule(order = 1) val rule = mainActivityRule()

    private val holder get() = rule.appViewModel.playerHolder

    /** Stops the song (and the cover turning) and hands the clock back before the test ends. */
    @After fun stopTheBar() {
        holder.pause()
        rule.awaitOn { !holder.isPlaying.value }
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
    }

    // Buttons are pressed through their click actions, as accessibility services press them: with
    // the clock moved by hand, and the robot's floating button lies over the bar's right end.
    private fun press(desc: String) {
        rule.awaitOn { rule.described(desc) }
        rule.onAllNodes(hasContentDescription(desc) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun pressText(text: String) {
        rule.awaitOn { rule.hasText(text) }
        rule.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private val hint = "侧滑隐藏 · 点选歌曲恢复 · 点此进播放页"

    private fun currentId() = holder.currentSong.value?.id

    private fun onPlayer() = rule.described("播放列表")

    /** Opens [title] from home, then goes back: the mini bar takes over. */
    private fun playThenLeave(title: String) {
        rule.closeStartAnnouncement()
        // Under the tabs with a song playing, Compose is never idle with its clock advancing by
        // itself (the bar's cover turns without end), so from here [awaitOn] alone moves the clock.
        rule.mainClock.autoAdvance = false
        pressText(title)
        rule.awaitOn { holder.isPlaying.value && onPlayer() }
        back()
    }

    private fun back() {
        press("返回")
        rule.awaitOn { rule.hasText(hint) && !onPlayer() }
    }

    @Test
    fun afterLeavingThePlayerTheMiniBarShowsTheSongAndDrivesIt() {
        playThenLeave("晨光序曲")
        assertTrue(rule.hasText("林岚"))

        press("暂停")
        rule.awaitOn { !holder.isPlaying.value && rule.described("播放") }
        press("播放")
        rule.awaitOn { holder.isPlaying.value && rule.described("暂停") }

        rule.seekTo(0.5f)
        rule.awaitOn { holder.currentPosition() in 20_000L..30_000L }

        press("循环：关")
        rule.awaitOn { holder.repeatMode.value == 1 && rule.described("单曲循环") }

        // Previous and next open the neighbour in the full player.
        press("下一首")
        rule.awaitOn { currentId() == 2 && onPlayer() && holder.isPlaying.value }
        back()
        press("上一首")
        rule.awaitOn { currentId() == 1 && onPlayer() && holder.isPlaying.value }
        back()

        // The title opens the song's player without restarting it.
        val at = holder.currentPosition()
        pressText(hint)
        rule.awaitOn { onPlayer() && rule.hasText("第一缕光落在窗台") }
        assertEquals(1, currentId())
        assertTrue(holder.currentPosition() >= at)
        back()

        // A long swipe hides the bar; the song plays on, and playing a song brings it back.
        rule.onAllNodesWithText(hint)[0].performTouchInput { swipeLeft(startX = right, endX = left - 150f) }
        rule.awaitOn { !rule.hasText(hint) }
        assertTrue(holder.isPlaying.value)
        pressText("雨夜书信")
        rule.awaitOn { currentId() == 2 && onPlayer() }
        back()
    }

    @Test
    fun aShortSwipeSpringsBackAndTheEndsOfTheQueueCannotBeSkipped() {
        playThenLeave("山海之间")
        rule.onAllNodesWithText(hint)[0].performTouchInput { swipeLeft(startX = centerX, endX = centerX - 40f) }
        rule.letTimePass(1_000)
        assertTrue(rule.hasText(hint))
        // The first song of the queue has no previous one.
        rule.onAllNodes(hasContentDescription("上一首"))[0].assertIsNotEnabled()
        assertEquals(3, currentId())
    }

    @Test
    fun atTheEndOfASongUnderTheMiniBarTheNextOneOpensInListMode() {
        playThenLeave("晨光序曲")
        press("循环：关")
        press("单曲循环")
        rule.awaitOn { holder.repeatMode.value == 2 }
        rule.seekTo(0.95f)
        rule.awaitOn { currentId() == 2 && onPlayer() && holder.isPlaying.value }
    }
}
