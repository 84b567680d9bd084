package com.aldenor.app

import android.util.Pair
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import coil.compose.AsyncImagePainter
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.player.VideoPlayerHolder
import com.aldenor.stub.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MV: the list with its categories, the video player (play URL, fullscreen, watermark, retry),
 * the mini video bar and MV download. The stand-in's tone moves only with the looper clock
 * (PacedAudioTrack), which these tests do not run, so where the mini bar needs a video held
 * mid-way the test pauses and seeks it through the VideoPlayerHolder, and says so.
 */
@RunWith(RobolectricTestRunner::class)
class MvJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = null)
    @get:Rule(order = 1) val rule = mainActivityRule()

    private val holder: VideoPlayerHolder get() = rule.appViewModel.videoPlayerHolder

    @Test
    fun theMvListFiltersByCategoryAndAVideoPlaysItsPlayUrl() {
        rule.openMvTab()
        for (t in listOf("全部", "官方MV", "现场", "晨光序曲 MV", "山海之间 现场版", "电子晨曦 视觉版")) rule.waitForText(t)
        rule.onNodeWithText("现场").performClick()
        rule.settleUntil { !rule.hasText("晨光序曲 MV") && !rule.hasText("电子晨曦 视觉版") }
        assertTrue(rule.hasText("山海之间 现场版"))
        rule.onNodeWithText("全部").performClick()
        rule.waitForText("晨光序曲 MV")

        rule.onNodeWithText("山海之间 现场版").performClick()
        rule.settleUntil { holder.currentVideo.value?.id == 2 && rule.hasText("周屿") }
        assertEquals("${StandInBackend.baseUrl}media/video/2.wav", holder.player().currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun fullscreenOnAndOffWithTheWatermarkAtItsConfiguredCorner() {
        rule.openMvTab()
        rule.waitForText("晨光序曲 MV")
        rule.onNodeWithText("晨光序曲 MV").performClick()
        rule.settleUntil { rule.watermarks().size == 1 }
        rule.watermarks().single().assertTopRightOfItsFrame()

        rule.onNodeWithContentDescription("全屏播放").performClick()
        rule.settleUntil { rule.described("退出全屏") }
        rule.settleUntil { rule.watermarks().size == 1 }
        val full = rule.watermarks().single()
        full.assertTopRightOfItsFrame()
        assertEquals("fullscreen fills the window", rule.activity.window.decorView.width.toFloat(), full.second.width)

        rule.onNodeWithContentDescription("退出全屏").performClick()
        rule.settleUntil { !rule.dialogShown() && rule.watermarks().size == 1 }
        rule.watermarks().single().assertTopRightOfItsFrame()
    }

    @Test
    fun aVideoThatFailsToLoadShowsTheErrorAndRetryLoadsIt() {
        rule.openMvTab()
        rule.waitForText("电子晨曦 视觉版")
        // The video goes missing on the server after the list was loaded.
        val gone = synchronized(StandInBackend) { StandInBackend.videos.first { it.id == 3 }.also { StandInBackend.videos.remove(it) } }
        rule.onNodeWithText("电子晨曦 视觉版").performClick()
        rule.waitForText("视频不存在")
        rule.onNodeWithText("重试").performClick()
        rule.waitForText("视频不存在")
        assertEquals(null, holder.currentVideo.value)

        synchronized(StandInBackend) { StandInBackend.videos.add(gone) }
        rule.onNodeWithText("重试").performClick()
        rule.settleUntil { holder.currentVideo.value?.id == 3 && rule.hasText("AI 作曲家") }
        assertFalse(rule.hasText("视频不存在"))
        assertEquals("${StandInBackend.baseUrl}media/video/3.wav", holder.player().currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun theMiniVideoBarOpensPlaysPausesSeeksAndSwipesAway() {
        rule.openMvTab()
        rule.waitForText("山海之间 现场版")
        rule.onNodeWithText("山海之间 现场版").performClick()
        rule.settleUntil { holder.currentVideo.value?.id == 2 && rule.hasText("周屿") }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText(MINI_HINT)
        // On this small screen the floating robot sits over the bar's play button; the user
        // drags it to the edge, where it docks.
        rule.onNodeWithContentDescription("音乐小助手，长按可拖动").performTouchInput { swipe(center, Offset(width + 200f, centerY), 300) }
        rule.settleUntil { !rule.hasText("长按拖动 · 靠两侧贴边隐藏") }

        // Held paused at 0:10 through the holder (the tone does not move here by itself).
        holder.pause()
        holder.seekTo(10_000)
        // The bar reads the player every 400 ms of the test's composition clock.
        rule.settleUntil { rule.mainClock.advanceTimeBy(400); rule.hasText("0:10") && rule.hasText("0:40") && rule.described("播放") }

        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        rule.settleUntil { rule.mainClock.advanceTimeBy(400); rule.hasText("0:20") }
        assertEquals(20_000L, holder.currentPosition())

        // The docked robot's handle may stand over the button's edge: the click goes to the button itself.
        rule.onNodeWithContentDescription("播放").performSemanticsAction(SemanticsActions.OnClick)
        rule.settleUntil { holder.player().playWhenReady && rule.described("暂停") }
        rule.onNodeWithContentDescription("暂停").performSemanticsAction(SemanticsActions.OnClick)
        rule.settleUntil { !holder.player().playWhenReady && rule.described("播放") }

        // Tapping the bar opens the video page again without restarting the video.
        rule.onNodeWithText(MINI_HINT).performClick()
        rule.settleUntil { rule.described("下载 MV") && !rule.hasText(MINI_HINT) }
        assertEquals(2, holder.currentVideo.value?.id)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText(MINI_HINT)

        rule.onNodeWithText(MINI_HINT).performTouchInput { swipe(center, Offset(centerX - 200f, centerY), 300) }
        rule.settleUntil { !rule.hasText(MINI_HINT) }
        assertTrue(rule.appViewModel.miniPlayerHiddenBySwipe.value)
    }

    @Test
    fun aGuestIsAskedToSignInForAPaidMvAndDownloadsAFreeOneWithoutToken() {
        rule.openMvTab()
        rule.waitForText("电子晨曦 视觉版")
        rule.onNodeWithText("电子晨曦 视觉版").performClick()
        rule.settleUntil { rule.described("下载 MV") && rule.hasText("AI 作曲家") }
        rule.onNodeWithContentDescription("下载 MV").performClick()
        rule.waitForToastText("请先登录后再下载付费 MV")
        assertFalse(rule.hasText("确认付费下载"))
        assertEquals(0, enqueuedDownloads().size)

        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("晨光序曲 MV")
        rule.onAllNodesWithText("晨光序曲 MV")[0].performClick()
        rule.settleUntil { rule.described("下载 MV") && rule.hasText("林岚") }
        rule.onNodeWithContentDescription("下载 MV").performClick()
        rule.waitForToastText("已开始下载")
        val r = enqueuedDownloads().single()
        assertEquals("${StandInBackend.baseUrl}media/video/1.wav?download=1&name=晨光序曲 MV.mp4", r.uri.toString().uriDecoded())
        assertEquals(emptyList<Pair<String, String>>(), r.requestHeaders)
        assertTrue(r.destination.toString(), r.destination.toString().uriDecoded().endsWith("/Download/晨光序曲 MV.mp4"))
    }
}

/** MV download for a signed-in listener (paid confirm and the shortfall). */
@RunWith(RobolectricTestRunner::class)
class MvDownloadJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = StandInBackend.USER)
    @get:Rule(order = 1) val rule = mainActivityRule()

    @Test
    fun aPaidMvAsksToConfirmWithPriceAndCoinNameThenDownloadsAndAShortfallStops() {
        synchronized(StandInBackend) { StandInBackend.user(StandInBackend.USER).coins = 3 }
        rule.closeStartAnnouncement()
        rule.openMvTab()
        rule.waitForText("电子晨曦 视觉版")
        rule.onNodeWithText("电子晨曦 视觉版").performClick()
        rule.settleUntil { rule.described("下载 MV") && rule.hasText("AI 作曲家") }
        rule.onNodeWithContentDescription("下载 MV").performClick()
        rule.waitForText("将消耗 3 乐币，是否继续？")
        rule.waitForText("确认付费下载")
        rule.onNodeWithText("确认").performClick()
        rule.waitForToastText("已开始下载")
        val r = enqueuedDownloads().single()
        assertEquals("${StandInBackend.baseUrl}media/video/3.wav?download=1&name=电子晨曦 视觉版.mp4", r.uri.toString().uriDecoded())
        assertEquals(listOf(Pair("Authorization", "Bearer ${AuthTokenStore.token}")), r.requestHeaders)

        // 现场 videos cost 4; the listener has 3.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("山海之间 现场版")
        rule.onAllNodesWithText("山海之间 现场版")[0].performClick()
        rule.settleUntil { rule.described("下载 MV") && rule.hasText("周屿") }
        rule.onNodeWithContentDescription("下载 MV").performClick()
        rule.waitForToastText("乐币 不足，需要 4，当前 3")
        assertFalse(rule.hasText("确认付费下载"))
        assertEquals(1, enqueuedDownloads().size)
    }
}

private const val MINI_HINT = "MV · 侧滑隐藏 · 点此回到播放页"

private fun AppRule.openMvTab() {
    waitForText("晨光序曲")
    onAllNodesWithText("MV")[0].performClick()
}

/**
 * The video watermark images laid out on screen, each with the bounds of the frame it is drawn
 * over. Layout nodes without semantics have no finder, so this walks the layout tree (LayoutInfo
 * gives no children; LayoutNode's getZSortedChildren does) and picks Coil images of the
 * configured watermark URL.
 */
private fun AppRule.watermarks(): List<kotlin.Pair<Rect, Rect>> {
    val url = "${StandInBackend.baseUrl}media/watermark.png"
    val out = mutableListOf<kotlin.Pair<Rect, Rect>>()
    fun walk(n: LayoutInfo) {
        val shows = n.isPlaced && n.getModifierInfo().any { info ->
            val m = info.modifier
            m.javaClass.simpleName == "ContentPainterElement" &&
                (m.javaClass.getDeclaredField("painter").apply { isAccessible = true }.get(m) as? AsyncImagePainter)?.request?.data == url
        }
        if (shows && n.width > 0) out += n.coordinates.boundsInWindow() to n.parentInfo!!.coordinates.boundsInWindow()
        (n.javaClass.getMethod("getZSortedChildren").invoke(n) as MutableVector<*>).forEach { walk(it as LayoutInfo) }
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it.layoutInfo) }
    return out
}

/** "top-right" as served: the image sits in the frame's top-right corner, 12 dp in. */
private fun kotlin.Pair<Rect, Rect>.assertTopRightOfItsFrame() {
    val (image, frame) = this
    val inset = 12f * androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().resources.displayMetrics.density
    assertEquals("$image in $frame", frame.right - inset, image.right, 1f)
    assertEquals("$image in $frame", frame.top + inset, image.top, 1f)
}
