package com.aldenor.app

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.prefs.AnnouncementPrefs
import com.aldenor.stub.Announcement
import com.aldenor.stub.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile tab's feature cards (blank titles): signed in, coins, announcements, ...; as a guest, announcements, ... */
private fun AppRule.profileCards() = onAllNodes(
    hasClickAction() and hasParent(hasScrollAction()) and
        SemanticsMatcher("is a card") { it.config.getOrNull(SemanticsProperties.Role) !in setOf(Role.Button, Role.Image) }
)

// The popup's buttons (blank in the first commit), dialogButtons() in screen order: dismiss, then open.

/** Waits for the home list, then a little longer, so a popup that was due would have come. */
private fun AppRule.startedWithoutPopup() {
    // The home list's appearance is the signal that start-up requests have been answered.
    waitForText("晨光序曲")
    // settleUntil { true } returns after one idle pass of the main looper and Compose. Three
    // rounds with half-second sleeps give a late popup about 1.5 s of real time to appear.
    repeat(3) { Thread.sleep(500); settleUntil { true } }
    assertFalse("popup shows: ${screenTexts()}", dialogShown())
}

/**
 * The value is read through the test's application context, for the given user id.
 */
private fun ackedBy(userId: Int) =
    AnnouncementPrefs.getLastAckMaxId(ApplicationProvider.getApplicationContext<Context>(), userId)

/** Closes the running MainActivity and starts it again (signed in as [username], or as before). */
private fun AppRule.relaunch(scenario: ActivityScenario<MainActivity>?, username: String? = null): ActivityScenario<MainActivity> {
    // The previous activity is closed first, so only one MainActivity runs. Passing null skips
    // this step.
    scenario?.close()
    // The token is set before launch, so the new activity starts as that user. A null username
    // keeps the current token.
    if (username != null) AuthTokenStore.setToken(StandInBackend.tokenFor(username))
    // The caller owns the returned scenario and must close it, either directly or through use.
    return ActivityScenario.launch(MainActivity::class.java)
}

@RunWith(RobolectricTestRunner::class)
class AnnouncementJobsTest {
    /**
     * No AnnouncementsReadRule is applied here, so the signed-in user starts with unread
     * announcements and the popup is due.
     */
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = StandInBackend.USER)
    @get:Rule(order = 1) val fresh = FreshViewModelAppRule()
    @get:Rule(order = 2) val rule = mainActivityRule()

    private val listenerId get() = StandInBackend.user(StandInBackend.USER).id
    private val musicianId get() = StandInBackend.user(StandInBackend.MUSICIAN).id

    @Test
    fun dismissingThePopupIsRememberedPerUser() {
        // The popup should show only the newest unread announcement. The next assertion checks
        // that an older title is absent.
        rule.settleUntil { rule.dialogShown() && rule.hasText("充值说明") }
        rule.waitForText("乐币可用于下载付费歌曲与 MV。")
        assertFalse(rule.hasText("欢迎来到 AldeNor"))
        // Index 0 is the dismiss button. Dismissing alone stores 2 as the listener's acknowledged
        // id.
        rule.dialogButtons()[0].performClick()
        rule.settleUntil { !rule.dialogShown() }
        assertEquals(2, ackedBy(listenerId))

        // Restarting as the same user must show no popup.
        var again = rule.relaunch(rule.activityRule.scenario)
        rule.startedWithoutPopup()
        // The musician has acknowledged nothing (0), so the same announcement pops up for them.
        // This shows that acknowledgements are stored per user.
        again = rule.relaunch(again, StandInBackend.MUSICIAN)
        rule.settleUntil { rule.dialogShown() && rule.hasText("充值说明") }
        assertEquals(0, ackedBy(musicianId))
        // This scenario was not opened with use, so it is closed by hand.
        again.close()
    }

    @Test
    fun openingThePopupShowsTheDetailAndIsRemembered() {
        rule.settleUntil { rule.dialogShown() && rule.hasText("充值说明") }
        // Index 1 opens the announcement. The popup closes and its detail screen follows.
        rule.dialogButtons()[1].performClick()
        rule.settleUntil { !rule.dialogShown() }
        rule.waitForText("站点公告")
        rule.waitForText("充值说明")
        rule.waitForText("乐币可用于下载付费歌曲与 MV。")
        // Opening acknowledges the same id that dismissing does.
        assertEquals(2, ackedBy(listenerId))
        rule.relaunch(rule.activityRule.scenario).use { rule.startedWithoutPopup() }
    }

    @Test
    fun theListShowsEveryAnnouncementAndOpensOne() {
        // The popup is dismissed first so that it does not cover the profile tab.
        rule.settleUntil { rule.dialogShown() }
        rule.dialogButtons()[0].performClick()
        rule.onNodeWithText("我的").performClick()
        // The coin balance appearing shows that the signed-in profile has loaded before its cards
        // are counted.
        rule.waitForText("23 乐币", substring = true)
        // A newer one arrives; visiting the list acknowledges it too.
        synchronized(StandInBackend) {
            // This adds id 3 after start-up, so only a visit to the list can acknowledge it.
            StandInBackend.announcements += Announcement(3, "活动预告", "周末上新", "all", "2025-03-01T08:00:00Z")
        }
        // When signed in, card index 1 is announcements; index 0 comes before it.
        rule.profileCards()[1].performScrollTo().performClick()
        rule.waitForText("账号公告")
        rule.waitForText("活动预告")
        rule.waitForText("充值说明")
        rule.waitForText("欢迎来到 AldeNor")
        // The acknowledged id rises from 2 to 3 only once the list has shown the new entry.
        rule.settleUntil { ackedBy(listenerId) == 3 }
        rule.onNodeWithText("欢迎来到 AldeNor").performClick()
        rule.waitForText("新版上线：首页推荐、曲库与音乐机器人。")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("活动预告")
        // With 3 acknowledged, a restart must not pop anything up.
        rule.relaunch(rule.activityRule.scenario).use { rule.startedWithoutPopup() }
    }

    @Test
    fun onlyTheNewestUnreadPopsUpAsPlainTextAndAWithdrawnOneIsNotFound() {
        rule.settleUntil { rule.dialogShown() }
        // Dismissing acknowledges up to 2, so the id 3 added next counts as unread.
        rule.dialogButtons()[0].performClick()
        rule.settleUntil { !rule.dialogShown() }
        synchronized(StandInBackend) {
            // This announcement has a blank title and an HTML body, to check how the popup renders
            // both.
            StandInBackend.announcements += Announcement(3, " ", "<p>周末<b>活动</b></p>", "all", "2025-03-01T08:00:00Z")
        }
        // Id 3 is above the acknowledged 2, so the restart shows it.
        rule.relaunch(rule.activityRule.scenario).use {
            // A blank title shows as 站点公告, the tags are dropped.
            rule.settleUntil { rule.dialogShown() && rule.hasText("站点公告") && rule.hasText("周末活动") }
            // The announcement is withdrawn while the popup is still showing it, so opening it
            // fetches an id the backend no longer has.
            synchronized(StandInBackend) { StandInBackend.announcements.removeAll { it.id == 3 } }
            rule.dialogButtons()[1].performClick()
            rule.waitForText("未找到该公告")
            // Id 3 stays acknowledged even though its detail was not found.
            assertEquals(3, ackedBy(listenerId))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class AnnouncementGuestJobsTest {
    /**
     * Nobody is signed in, so there is no user whose acknowledgement could be stored.
     */
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = null)
    @get:Rule(order = 1) val fresh = FreshViewModelAppRule()
    @get:Rule(order = 2) val rule = mainActivityRule()

    @Test
    fun guestsGetNoPopupButCanReadTheList() {
        // A guest must see no popup even though announcements exist.
        rule.startedWithoutPopup()
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("未登录可试听", substring = true)
        // As a guest, announcements is the first card.
        rule.profileCards()[0].performScrollTo().performClick()
        rule.waitForText("充值说明")
        rule.onNodeWithText("充值说明").performClick()
        rule.waitForText("乐币可用于下载付费歌曲与 MV。")
    }
}
