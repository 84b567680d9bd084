package com.aldenor.app

import android.app.Application
import android.app.DownloadManager
import android.util.Pair
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.prefs.AnnouncementPrefs
import com.aldenor.stub.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

/**
 * Song download from the player screen's download action. Each song is opened from a search
 * with one hit, so the queue holds that song alone and no other song can open under the test.
 * DownloadManager is Robolectric's shadow: the test reads the request the app enqueued.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = StandInBackend.USER)
    @get:Rule(order = 1) val rule = mainActivityRule()

    @Test
    fun aFreeSongIsHandedToDownloadManagerWithThePlayUrl() {
        rule.closeStartAnnouncement()
        rule.openSongFromSearch("序曲", "晨光序曲")
        rule.onNodeWithContentDescription("下载").performClick()
        rule.waitForToastText("已开始下载")

        val r = enqueuedDownloads().single()
        assertEquals("${StandInBackend.baseUrl}media/song/1.wav?download=1&name=晨光序曲.mp3", r.uri.toString().uriDecoded())
        assertEquals(listOf(Pair("Authorization", "Bearer ${AuthTokenStore.token}")), r.requestHeaders)
        assertTrue(r.destination.toString(), r.destination.toString().uriDecoded().endsWith("/Download/晨光序曲.mp3"))
        assertEquals("晨光序曲", r.title)
        assertFalse("a free song asks nothing", rule.dialogShown())
    }

    @Test
    fun aPaidSongAsksToConfirmWithPriceAndCoinNameThenDownloads() {
        rule.closeStartAnnouncement()
        rule.openSongFromSearch("山海", "山海之间")
        rule.onNodeWithContentDescription("下载").performClick()
        rule.waitForText("将消耗 3 乐币，是否继续？")
        rule.waitForText("付费下载")
        // Cancelling downloads nothing.
        rule.onNodeWithText("取消").performClick()
        rule.settleUntil { !rule.hasText("将消耗 3 乐币，是否继续？") }
        assertEquals(0, enqueuedDownloads().size)

        rule.onNodeWithContentDescription("下载").performClick()
        rule.waitForText("将消耗 3 乐币，是否继续？")
        rule.onNodeWithText("确定").performClick()
        rule.waitForToastText("已开始下载")
        val r = enqueuedDownloads().single()
        assertEquals("${StandInBackend.baseUrl}media/song/3.wav?download=1&name=山海之间.mp3", r.uri.toString().uriDecoded())
        assertEquals(listOf(Pair("Authorization", "Bearer ${AuthTokenStore.token}")), r.requestHeaders)
    }

    @Test
    fun notEnoughCoinsGivesTheShortfallAndDownloadsNothing() {
        rule.closeStartAnnouncement()
        // 星河独白 costs 30; the listener has 23.
        rule.openSongFromSearch("星河", "星河独白")
        rule.onNodeWithContentDescription("下载").performClick()
        rule.waitForToastText("乐币 不足，需要 30，当前 23")
        assertFalse(rule.hasText("付费下载"))
        assertEquals(0, enqueuedDownloads().size)
    }

    @Test
    fun fileNameRulesAndAFailedCheck() {
        rule.closeStartAnnouncement()
        // A slash would make a folder under Downloads; an extension already there is kept.
        synchronized(StandInBackend) { StandInBackend.songs.first { it.id == 5 }.title = "Live/Intro.MP3" }
        rule.openSongFromSearch("Intro", "Live/Intro.MP3")
        rule.onNodeWithContentDescription("下载").performClick()
        rule.waitForToastText("已开始下载")
        val r = enqueuedDownloads().single()
        assertEquals("Live-Intro.MP3", r.uri.getQueryParameter("name"))
        assertEquals("Live-Intro.MP3", r.title)
        assertTrue(r.destination.toString(), r.destination.toString().endsWith("/Download/Live-Intro.MP3"))

        // The song is taken down while its page is open: the check fails and nothing is queued.
        synchronized(StandInBackend) { StandInBackend.songs.first { it.id == 5 }.status = "taken_down" }
        rule.onNodeWithContentDescription("下载").performClick()
        rule.waitForToastText("无法校验下载权益")
        assertEquals(1, enqueuedDownloads().size)
    }
}

/** The same jobs for a guest. */
@RunWith(RobolectricTestRunner::class)
class GuestDownloadJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = null)
    @get:Rule(order = 1) val rule = mainActivityRule()

    @Test
    fun aGuestDownloadsFreeSongsWithoutTokenAndIsAskedToSignInForPaidOnes() {
        rule.waitForText("晨光序曲")
        rule.openSongFromSearch("序曲", "晨光序曲")
        rule.onNodeWithContentDescription("下载").performClick()
        rule.waitForToastText("已开始下载")
        assertEquals(emptyList<Pair<String, String>>(), enqueuedDownloads().single().requestHeaders)

        // Paused, as a song playing under the tabs keeps Compose from ever being idle.
        rule.settleUntil { rule.described("暂停") }
        rule.onNodeWithContentDescription("暂停").performClick()
        rule.onAllNodesWithContentDescription("返回")[0].performClick()
        rule.openSongFromSearch("星河", "星河独白")
        rule.onNodeWithContentDescription("下载").performClick()
        rule.waitForToastText("请先登录后再下载付费歌曲")
        assertFalse(rule.hasText("付费下载"))
        assertEquals(1, enqueuedDownloads().size)
    }
}

/** The requests the app handed to (Robolectric's) DownloadManager in this test, in order. */
internal fun enqueuedDownloads(): List<ShadowDownloadManager.ShadowRequest> {
    // Ids keep counting across tests, so the requests are read in id order.
    val all = ShadowDownloadManager::class.java.getDeclaredField("requestMap").apply { isAccessible = true }.get(null) as Map<*, *>
    return all.entries.sortedBy { it.key as Long }.map { shadowOf(it.value as DownloadManager.Request) }
}

internal fun String.uriDecoded(): String = android.net.Uri.decode(this)

internal fun AppRule.waitForToastText(text: String) = settleUntil { ShadowToast.showedToast(text) }

/**
 * A signed-in listener's start shows the unread announcement; the user closes it with back.
 * AndroidViewModelFactory keeps the first test's Application in a static, so the app's view
 * models write and read that one's preferences: once acknowledged in an earlier test of this
 * sandbox the announcement stays away, which this reads through the same Application.
 */
internal fun AppRule.closeStartAnnouncement() {
    waitForText("晨光序曲")
    val app = appViewModel.getApplication<Application>()
    val listener = StandInBackend.user(StandInBackend.USER).id
    settleUntil {
        dialogShown() ||
            AnnouncementPrefs.getLastAckMaxId(app, listener) >= StandInBackend.announcements.maxOf { it.id }
    }
    if (dialogShown()) Espresso.pressBack()
    settleUntil { !dialogShown() }
}

/** Search tab: looks [term] up and opens the hit [title] in the player. */
private fun AppRule.openSongFromSearch(term: String, title: String) {
    onAllNodesWithText("搜索")[0].performClick()
    settleUntil { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction()).performTextReplacement(term)
    onNode(hasSetTextAction()).performImeAction()
    waitForText(title)
    onAllNodesWithText(title)[0].performClick()
    settleUntil { described("下载") && hasText(title) }
}
