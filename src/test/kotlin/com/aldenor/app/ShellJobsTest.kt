package com.aldenor.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.stub.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start and its shell: theme, watermark, stored token, favourites; bottom bar and rail tabs. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(StandInBackend.USER)
    @get:Rule(order = 1) val readAnnouncements = AnnouncementsReadRule(StandInBackend.USER)
    @get:Rule(order = 2) val rule = mainActivityRule()

    private val appVm get() = rule.appViewModel
    private val authVm get() = ViewModelProvider(rule.activity)[AuthViewModel::class.java]

    private fun openTab(label: String, shows: String, substring: Boolean = false) {
        rule.tab(label).performClick()
        rule.settleUntil {
            rule.onAllNodes(isSelected() and hasText(label)).fetchSemanticsNodes().isNotEmpty() && rule.hasText(shows, substring)
        }
    }

    @Test
    fun startLoadsThemeWatermarkStoredUserAndFavourites() {
        // The remote theme: its hero title and subtitle (no built-in text stands in for them).
        rule.waitForText("听见每一天")
        rule.waitForText("热门、新歌与独家，一站收听")
        assertEquals("sans-serif", appVm.remoteTheme.value?.font)
        rule.settleUntil { appVm.watermarkConfig.value != null }
        val song = appVm.watermarkConfig.value!!.song!!
        assertTrue(song.enabled && song.audioUrl!!.endsWith("media/watermark.wav"))
        // The stored token was checked: the profile is the signed-in user's, favourites are hers.
        rule.settleUntil { appVm.favoriteIds.value == setOf(1, 3) }
        openTab("我的", "小听")
        assertEquals("listener@aldenor.test", authVm.user.value?.email)
    }

    @Test
    fun aTokenTheBackendNoLongerKnowsLeavesTheAppSignedOut() {
        rule.waitForText("听见每一天")
        rule.settleUntil { appVm.favoriteIds.value.isNotEmpty() }
        StandInBackend.tokens.clear()
        // The profile checks the token again each time it shows: now as a guest, favourites gone.
        openTab("我的", "未登录可试听", substring = true)
        assertEquals(null, authVm.user.value)
        rule.settleUntil { appVm.favoriteIds.value.isEmpty() }
    }

    @Test
    fun bottomBarSwitchesEveryTab() {
        rule.waitForText("听见每一天")
        StandInBackend.user(StandInBackend.USER).history.add(0, 2)
        openTab("乐库", "摇滚")
        openTab("搜索", "搜索歌曲、歌手或专辑")
        openTab("本地", "列表为空", substring = true)
        openTab("MV", "山海之间 现场版")
        openTab("收藏", "山海之间")
        openTab("最近", "雨夜书信")
        openTab("我的", "小听")
        openTab("首页", "听见每一天")
    }

    @Test
    fun tabsKeepOneEntryEachAndProfileSubScreensHideTheBar() {
        rule.waitForText("听见每一天")
        // Tapping the open tab again adds no second copy: one back is home.
        openTab("搜索", "搜索歌曲、歌手或专辑")
        rule.tab("搜索").performClick()
        rule.waitForIdle()
        rule.pressBack()
        rule.settleUntil { rule.hasText("听见每一天") && rule.onAllNodes(isSelected() and hasText("首页")).fetchSemanticsNodes().isNotEmpty() }
        // Account settings hides the bar; back on the profile the profile tab is still marked.
        openTab("我的", "小听")
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))[5].performScrollTo().performClick()
        rule.waitForText("账户与安全")
        rule.settleUntil { rule.onAllNodes(isSelectable() and hasText("我的")).fetchSemanticsNodes().isEmpty() }
        rule.pressBack()
        rule.waitForText("小听")
        rule.tab("我的").assertIsSelected()
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h640dp-land")
    fun railInLandscapeSwitchesTabs() {
        rule.waitForText("听见每一天")
        rule.tab("首页").assertIsSelected()
        // A rail: the tabs stand in one column at the left, not in a row at the bottom.
        val home = rule.tab("首页").getBoundsInRoot()
        val profile = rule.tab("我的").getBoundsInRoot()
        assertEquals(home.left, profile.left)
        assertTrue(profile.top > home.top && home.left < 120.dp)
        openTab("MV", "山海之间 现场版")
        openTab("我的", "小听")
        openTab("乐库", "摇滚")
    }
}
