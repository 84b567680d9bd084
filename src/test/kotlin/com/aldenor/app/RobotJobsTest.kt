package com.aldenor.app

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.aldenor.app.prefs.RobotFloatPrefs
import com.aldenor.stub.ChatMessage
import com.aldenor.stub.Notification
import com.aldenor.stub.StandInBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Content description of the floating button, used both to find it and to tell whether it is on
 * screen.
 */
private const val FAB = "音乐小助手，长按可拖动"

/** Runs after the stand-in's reset and before the activity starts: no announcement popup covers the robot. */
private val noAnnouncements = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            // Cleared under the same StandInBackend lock that stand uses.
            synchronized(StandInBackend) { StandInBackend.announcements.clear() }
            base.evaluate()
        }
    }
}

/** The unread badge on the floating button ("" when it shows none). */
private fun AppRule.fabBadge(): String =
    onNodeWithContentDescription(FAB).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)
        ?.joinToString { it.text }.orEmpty()

/**
 * Counts matches instead of fetching one node, so it returns false when the button is docked or
 * switched off rather than throwing.
 */
private fun AppRule.fabShown() = onAllNodes(androidx.compose.ui.test.hasContentDescription(FAB)).fetchSemanticsNodes().isNotEmpty()

/**
 * Settles until the text shows; substring is passed straight through to hasText.
 */
private fun AppRule.waitAny(text: String, substring: Boolean = false) =
    settleUntil { hasText(text, substring) }

/**
 * The profile tab's feature cards (their titles are blank in the first commit), top to bottom:
 * signed in, coins, announcements, robot messages, ...; as a guest, announcements, robot messages.
 */
private fun AppRule.profileCards() = onAllNodes(
    hasClickAction() and hasParent(hasScrollAction()) and
        SemanticsMatcher("is a card") { it.config.getOrNull(SemanticsProperties.Role) !in setOf(Role.Button, Role.Image) }
)

/**
 * Runs block with StandInBackend as receiver while holding its lock and returns the block's value,
 * so reads such as read(id) and edits such as messages += happen in one locked step.
 */
private fun <T> stand(block: StandInBackend.() -> T): T = synchronized(StandInBackend) { StandInBackend.block() }

@RunWith(RobolectricTestRunner::class)
class RobotJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = StandInBackend.USER)
    @get:Rule(order = 1) val clear = noAnnouncements
    @get:Rule(order = 2) val rule = mainActivityRule()

    /**
     * first throws if no notification has this id.
     */
    private fun read(id: Int) = stand { notifications.first { it.id == id }.read }

    /**
     * Precondition for the panel tests: the badge must first read 2, and the panel header repeats
     * that unread count as 通知 (2).
     */
    private fun openPanel() {
        rule.settleUntil { rule.fabBadge() == "2" }
        rule.onNodeWithContentDescription(FAB).performClick()
        rule.waitAny("通知 (2)")
    }

    @Test
    fun panelListsNotificationsAndMarksThemRead() {
        openPanel()
        // The item may lie below the dialog's visible list; the matcher is limited to a dialog
        // descendant so a scrollable list on the screen behind is not picked.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText("新歌上架"))
        rule.onNodeWithText("新歌上架").performClick()
        // One tap marks only that notification read, both in the backend and in the header count.
        rule.settleUntil { read(1) && rule.hasText("通知 (1)") }
        assertFalse(read(2))
        rule.onNodeWithText("全部已读").performClick()
        // With none unread the header drops its count, and hasText matches 通知 exactly.
        rule.settleUntil { read(2) && rule.hasText("通知") }
        rule.onNodeWithText("关闭").performClick()
        // After closing, fabBadge returns the empty string because the badge carries no text.
        rule.settleUntil { rule.fabBadge() == "" }
    }

    @Test
    fun chatSendsAMessageAndShowsTheReply() {
        openPanel()
        rule.onNodeWithText("会话").performClick()
        rule.waitAny("你好，我是音乐机器人", substring = true)
        // The greeting's time label and sender, as one text.
        rule.waitAny("08:00 AI助手")
        rule.onNode(hasSetTextAction()).performTextInput("林岚")
        rule.onNodeWithText("发送").performClick()
        rule.waitAny("为你找到：《晨光序曲》- 林岚、《雨夜书信》- 林岚")
        // The sent message's label carries the local send time, so it is matched by an HH:MM
        // pattern rather than a fixed value.
        rule.settleUntil { rule.screenTexts().any { Regex("\\d\\d:\\d\\d 我").matches(it) } }
        assertTrue(stand { messages.any { it.role == "user" && it.content == "林岚" } })
        // A blank message sends nothing.
        val count = stand { messages.size }
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText("发送").performClick()
        // Nothing appears when the blank send is dropped, so the test gives time for any request
        // to land by sleeping and settling three times before checking.
        repeat(3) { Thread.sleep(200); rule.settleUntil { true } }
        // Sent, the stand-in would refuse it and the panel would say 发送失败.
        assertFalse(rule.hasText("发送失败"))
        assertEquals(count, stand { messages.size })
    }

    @Test
    fun aFailedSendShowsAnError() {
        openPanel()
        rule.onNodeWithText("会话").performClick()
        // With every token gone the backend no longer accepts the session, so the send fails.
        stand { tokens.clear() }
        rule.onNode(hasSetTextAction()).performTextInput("周屿")
        rule.onNodeWithText("发送").performClick()
        rule.waitAny("发送失败")
    }

    @Test
    fun draggingToTheEdgeDocksAndTheHandleBringsItBack() {
        rule.settleUntil { rule.fabBadge() == "2" }
        // A drop away from the edges leaves the button floating.
        rule.onNodeWithContentDescription(FAB).performTouchInput { swipeLeft() }
        // Settles without a condition, since a drop away from the edges changes nothing to wait
        // for.
        rule.settleUntil { true }
        assertTrue(rule.fabShown())
        assertFalse(rule.hasText("🤖"))
        // Dragged past the right edge, the button docks: it is replaced by the 🤖 handle.
        rule.onNodeWithContentDescription(FAB).performTouchInput { swipeRight(endX = right + width) }
        rule.waitForText("🤖")
        assertFalse(rule.fabShown())
        // Tapping the handle restores the floating button.
        rule.onNodeWithText("🤖").performClick()
        rule.settleUntil { rule.fabShown() && !rule.hasText("🤖") }
        // Dragged across to the left edge, it docks there.
        rule.onNodeWithContentDescription(FAB).performTouchInput { swipeLeft(endX = -10f * width) }
        rule.waitForText("🤖")
        // The handle's left edge near zero shows it docked on the left side.
        assertTrue(rule.onNodeWithText("🤖").fetchSemanticsNode().boundsInRoot.left < 100f)
        rule.onNodeWithText("🤖").performClick()
        rule.settleUntil { rule.fabShown() && !rule.hasText("🤖") }
    }

    @Test
    fun newItemsWhileSignedInShowASnackbar() {
        rule.settleUntil { rule.fabBadge() == "2" }
        // The first fetch only sets the baseline.
        assertFalse(rule.hasText("您有新的通知"))
        // 98 new ones: the next poll (every 60 s) finds 100 unread, the badge caps at 99+.
        stand { repeat(98) { notifications += Notification(200 + it, 1, "新活动", "周末上新", null, null, false, "2025-04-01T09:00:00Z") } }
        // Robolectric's clock stands still, so moving the main looper 60 s ahead is what lets the
        // next poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        rule.settleUntil { rule.hasText("您有新的通知") && rule.fabBadge() == "99+" }
        stand { messages += ChatMessage(91, 1, "admin", "客服回复：已为你处理", "2025-04-01T09:00:00") }
        // An 8 s advance is enough for the check that finds the admin's new message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        rule.waitForText("收到新消息")
    }

    @Test
    fun robotMessagesPageSwitchesTheFloatingButtonOffAndOn() {
        // Used to read the stored float-button choice directly from RobotFloatPrefs.
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val switch = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)
        rule.settleUntil { rule.fabShown() }
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("23 乐币", substring = true)
        // Under this test's signed-in setup, the third card opens the page with 消息管理 and its
        // switch.
        rule.profileCards()[2].performScrollTo().performClick()
        rule.waitForText("消息管理")
        rule.waitForText("通知 (2)")
        rule.onNode(switch).performClick()
        // The switch writes its state to RobotFloatPrefs, checked here from outside the UI.
        rule.settleUntil { !RobotFloatPrefs.isFloatFabEnabled(ctx) }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("23 乐币", substring = true)
        assertFalse(rule.fabShown())
        // The choice outlives the activity.
        rule.activityRule.scenario.close()
        // A fresh activity shows no button, so the choice was read back from storage; use closes
        // this scenario at the end.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("晨光序曲")
            assertFalse(rule.fabShown())
            rule.onNodeWithText("我的").performClick()
            rule.waitForText("23 乐币", substring = true)
            rule.profileCards()[2].performScrollTo().performClick()
            rule.waitForText("消息管理")
            // assertIsOff confirms the page loads the stored off state before the switch turns it
            // back on.
            rule.onNode(switch).assertIsOff().performClick()
            rule.settleUntil { RobotFloatPrefs.isFloatFabEnabled(ctx) }
            rule.onNodeWithContentDescription("返回").performClick()
            rule.settleUntil { rule.fabShown() }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class RobotGuestJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = null)
    @get:Rule(order = 1) val rule = mainActivityRule()

    @Test
    fun guestsGetTheLoginButton() {
        rule.waitForText("晨光序曲")
        rule.settleUntil { rule.fabShown() }
        // A guest's button shows no badge.
        assertEquals("", rule.fabBadge())
        rule.onNodeWithContentDescription(FAB).performClick()
        rule.waitAny("去登录")
        // The panel offers login instead of the notification list.
        assertFalse(rule.hasText("新歌上架"))
        rule.onNodeWithText("去登录").performClick()
        rule.waitForText("用户名")
        // The input fields are found by their label text.
        rule.onNode(hasSetTextAction() and hasText("用户名")).performTextInput(StandInBackend.USER)
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput(StandInBackend.PASSWORD)
        // The first clickable node with the text 登录 is taken, since more than one may match.
        rule.onAllNodes(hasText("登录") and hasClickAction())[0].performClick()
        // Once signed in, the badge shows the user's unread count.
        rule.settleUntil { rule.fabShown() && rule.fabBadge() == "2" }
    }
}
