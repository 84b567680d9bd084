package com.aldenor.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.aldenor.stub.StandInBackend
import com.aldenor.stub.StandInBackend.USER
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Song lists from MainActivity: home sections, library, search, favourites and history. */
@RunWith(RobolectricTestRunner::class)
class SongListJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = USER)
    @get:Rule(order = 1) val rule = mainActivityRule()

    private val app get() = rule.appViewModel

    /**
     * Rethrows a timeout from settleUntil as an AssertionError whose message lists the current
     * screen texts.
     */
    private fun until(check: () -> Boolean) =
        try { rule.settleUntil(check = check) } catch (e: AssertionError) { throw AssertionError("timed out; screen: ${rule.screenTexts()}") }

    private fun shows(text: String) = rule.hasText(text)

    private fun tab(label: String) {
        until { shows(label) }
        rule.onNode(hasText(label) and hasClickAction()).performClick()
    }

    /**
     * A title can appear in more than one home section, so this clicks the first match in tree
     * order.
     */
    private fun tapSong(title: String) = rule.onAllNodesWithText(title)[0].performClick()

    /**
     * The heart is the node described as 收藏 whose parent also holds the title, which ties it to
     * one song row.
     */
    private fun heartOf(title: String) = rule.onAllNodes(hasContentDescription("收藏") and hasParent(hasText(title)))[0]

    private fun queueIds() = app.playerQueue.value.map { it.id }

    /** The paths of the requests the stand-in got since the last call. */
    private fun requestPaths(): List<String> {
        val f = StandInBackend::class.java.getDeclaredField("server").apply { isAccessible = true }
        val server = f.get(StandInBackend) as MockWebServer
        // Reads the private server field by reflection; takeRequest with a zero timeout gives null
        // as soon as nothing is queued, which ends the sequence, and the drained requests are gone
        // for any later call.
        return generateSequence { server.takeRequest(0, TimeUnit.MILLISECONDS) }.map { it.path.orEmpty() }.toList()
    }

    @Test
    fun homeSongOpensThePlayerWithItsSectionAsQueue() {
        until { shows("山海之间") }
        tapSong("山海之间")
        until { rule.described("播放列表") && app.playerHolder.currentSong.value?.id == 3 }
        // The hot section by play count: 山海之间, 晨光序曲, 雨夜书信, 星河独白, 海边的信.
        assertEquals(listOf(3, 1, 2, 4, 101), queueIds())
        rule.onNode(hasContentDescription("播放列表")).performClick()
        // The queue follows the seeded play counts 200, 120, 80, 50 and 40 for ids 3, 1, 2, 4 and
        // 101, cut at the theme's hot_limit of 5, so the musician's song 101 ends the playlist.
        until { shows("▶ 山海之间 · 周屿") && shows("海边的信 · 阿屿") }
    }

    @Test
    fun homeHeartRemovesAndAddsTheFavouriteAndTheFavouritesTabFollows() {
        // The seeded listener starts with favourites 1 and 3, so the heart on song 3 starts set
        // and the first click removes it.
        until { shows("山海之间") && app.favoriteIds.value == setOf(1, 3) }
        heartOf("山海之间").performClick()
        until { app.favoriteIds.value == setOf(1) }
        assertEquals(setOf(1), StandInBackend.user(USER).favourites)
        tab("收藏")
        until { shows("晨光序曲") && !shows("山海之间") }
        tab("首页")
        until { shows("山海之间") }
        heartOf("山海之间").performClick()
        until { app.favoriteIds.value == setOf(1, 3) }
        assertEquals(setOf(1, 3), StandInBackend.user(USER).favourites)
        tab("收藏")
        until { shows("晨光序曲") && shows("山海之间") }
    }

    @Test
    fun homeSectionsCollapseAndFailedCallsShowTheErrorOrChangeNothing() {
        until { shows("山海之间") && app.favoriteIds.value == setOf(1, 3) }
        // A collapsed section keeps only its header.
        rule.onNode(hasText("热门推荐") and hasClickAction()).performClick()
        until { !shows("山海之间") }
        rule.onNode(hasText("热门推荐") and hasClickAction()).performClick()
        until { shows("山海之间") }
        // The backend no longer lists the song: the heart's request fails and the set stays.
        StandInBackend.songs.first { it.id == 3 }.status = "taken_down"
        heartOf("山海之间").performClick()
        rule.waitForIdle()
        // A refused request changes nothing visible, so there is no state to wait on; the fixed
        // sleep gives the failing call time to return before both sets are compared.
        Thread.sleep(500)
        rule.waitForIdle()
        assertEquals(setOf(1, 3), app.favoriteIds.value)
        assertEquals(setOf(1, 3), StandInBackend.user(USER).favourites)
        // A failing api/home shows the backend's error in place of the sections.
        StandInBackend.theme.remove("hot_limit")
        tab("乐库")
        until { shows("摇滚") }
        tab("首页")
        until { rule.hasText("NullPointerException", substring = true) }
        assertFalse(shows("晨光序曲"))
    }

    @Test
    fun libraryCategorySwitchShowsItsSongsAndTapPlaysThem() {
        tab("乐库")
        until { shows("摇滚") && shows("晨光序曲") }
        rule.onNode(hasText("摇滚") and hasClickAction()).performClick()
        // Category 2 holds only songs 3 and 4 among the listed songs (103 is taken down), so the
        // category 1 song 晨光序曲 goes away.
        until { shows("星河独白") && !shows("晨光序曲") }
        tapSong("星河独白")
        until { app.playerHolder.currentSong.value?.id == 4 }
        // The queue is the category's list in catalogue order, 3 then 4.
        assertEquals(listOf(3, 4), queueIds())
    }

    @Test
    fun libraryCategoryWithoutSongsShowsNoneAndAllShowsEverySong() {
        StandInBackend.categories += com.aldenor.stub.Category(9, "民谣", 0)
        tab("乐库")
        until { shows("民谣") && shows("晨光序曲") }
        rule.onNode(hasText("民谣") and hasClickAction()).performClick()
        until { !shows("晨光序曲") && !shows("山海之间") }
        rule.onNode(hasText("全部") and hasClickAction()).performClick()
        until { shows("晨光序曲") && shows("山海之间") }
    }

    @Test
    fun searchShowsMatchingSongsAndAnEmptyQuerySendsNothing() {
        tab("搜索")
        until { shows("搜索歌曲、歌手或专辑") }
        // Drains the requests made while the app started, so the check below sees only those from
        // the empty and blank searches.
        requestPaths()
        val field = rule.onNode(hasSetTextAction())
        field.performImeAction()
        // performTextInput appends, so the field holds three spaces now and three spaces plus 林岚
        // after the next input, which finds songs only if the query is trimmed.
        field.performTextInput("   ")
        field.performImeAction()
        rule.waitForIdle()
        Thread.sleep(300)
        assertTrue(requestPaths().none { it.startsWith("/api/search") })
        field.performTextInput("林岚")
        field.performImeAction()
        until { shows("雨夜书信") && shows("晨光序曲") }
        // Only songs 1 and 2 have the searched artist; 山海之间 belongs to another.
        assertFalse(shows("山海之间"))
        tapSong("雨夜书信")
        until { app.playerHolder.currentSong.value?.id == 2 }
        // Sorted because only which songs are queued, the two search hits, is asserted, not their
        // order.
        assertEquals(listOf(1, 2), queueIds().sorted())
    }

    @Test
    fun searchTrimsTheQueryAndANewQueryReplacesTheResults() {
        tab("搜索")
        until { shows("搜索歌曲、歌手或专辑") }
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("  远行 ")
        field.performImeAction()
        until { shows("山海之间") && shows("星河独白") }
        // No drain came first, so this sees every request since start; any() looks for the trimmed
        // query, URL-encoded, as the only or the first parameter.
        assertTrue(requestPaths().any { it.startsWith("/api/search?q=%E8%BF%9C%E8%A1%8C&") || it == "/api/search?q=%E8%BF%9C%E8%A1%8C" })
        field.performTextClearance()
        field.performTextInput("没有这首歌")
        field.performImeAction()
        // A query with no hits must clear the earlier results rather than leave them on screen.
        until { !shows("山海之间") && !shows("星河独白") }
    }

    @Test
    fun favouritesAndHistoryListTheUsersSongs() {
        tab("收藏")
        until { shows("山海之间") && shows("晨光序曲") }
        // Song 2 is not among the seeded favourites 1 and 3.
        assertFalse(shows("雨夜书信"))
        tab("最近")
        until { shows("山海之间") && shows("晨光序曲") }
        // The seeded history is 3 then 1, and a signed-in user must not get the sign-in prompt.
        assertFalse(shows("请先登录"))
    }

    @Test
    fun unfavouritingInTheListDropsTheSongAndAPlayedSongLeadsTheHistory() {
        tab("收藏")
        until { shows("山海之间") && shows("晨光序曲") }
        heartOf("山海之间").performClick()
        until { !shows("山海之间") && shows("晨光序曲") }
        tab("搜索")
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("雨夜")
        field.performImeAction()
        until { shows("雨夜书信") }
        tapSong("雨夜书信")
        until { StandInBackend.user(USER).history.firstOrNull() == 2 }
        // Paused, as a song playing under the tabs keeps Compose from ever being idle.
        until { rule.described("暂停") }
        rule.onNode(hasContentDescription("暂停")).performClick()
        rule.onNode(hasContentDescription("返回")).performClick()
        tab("最近")
        until { shows("雨夜书信") && shows("山海之间") }
        val texts = rule.screenTexts()
        // The history is now 2, 3, 1, and screenTexts keeps screen order, so the played song's
        // index must come first.
        assertTrue(texts.indexOf("雨夜书信") < texts.indexOf("山海之间"))
    }

    @Test
    fun anExpiredSessionShowsTheBackendsRefusalInsteadOfTheLists() {
        until { shows("山海之间") }
        StandInBackend.tokens.clear()
        tab("收藏")
        until { shows("请先登录") }
        assertFalse(shows("晨光序曲"))
        tab("最近")
        until { shows("请先登录") }
        assertFalse(shows("晨光序曲"))
    }
}

/** The same lists for a guest. */
@RunWith(RobolectricTestRunner::class)
class SongListGuestJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = mainActivityRule()

    @Test
    fun aGuestIsToldToSignInOnFavouritesAndHistoryAndCannotToggleAHeart() {
        rule.waitForText("山海之间")
        // Clicks the heart with no token; the assertions expect a toast in place of a change and
        // the seeded favourites 1 and 3 untouched.
        rule.onAllNodes(hasContentDescription("收藏") and hasParent(hasText("山海之间")))[0].performClick()
        rule.waitForIdle()
        assertEquals("请先登录后再使用收藏", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf(1, 3), StandInBackend.user(USER).favourites)
        rule.onNode(hasText("收藏") and hasClickAction()).performClick()
        rule.waitForText("请先登录")
        rule.onNode(hasText("最近") and hasClickAction()).performClick()
        rule.waitForText("请先登录")
    }
}
