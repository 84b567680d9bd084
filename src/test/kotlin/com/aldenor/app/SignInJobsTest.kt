package com.aldenor.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.stub.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logging in and registering from the profile tab, starting as a guest. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val readAnnouncements = AnnouncementsReadRule(StandInBackend.USER)
    @get:Rule(order = 2) val rule = mainActivityRule()

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * performTextReplacement replaces the whole content, so typing a field a second time
     * overwrites it rather than appending, as with the password after the failed login.
     */
    private fun type(label: String, text: String) = field(label).performScrollTo().performTextReplacement(text)

    private fun press(text: String) = rule.onNode(hasClickAction() and hasText(text)).performScrollTo().performClick()

    /** The guest profile's two buttons (their labels are blank): 0 logs in, 1 registers. */
    private fun openGuestProfileButton(index: Int) {
        rule.waitForText("听见每一天")
        rule.tab("我的").performClick()
        rule.waitForText("未登录可试听", substring = true)
        // Takes clickable nodes under a scrollable container in tree order, so a clickable node
        // added ahead of these two buttons would shift which one index 0 or 1 presses.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))[index].performClick()
    }

    @Test
    fun logInFromTheProfileTabThenTheTokenIsSent() {
        openGuestProfileButton(0)
        type("用户名", StandInBackend.USER)
        type("密码", "wrong-password")
        press("登录")
        rule.waitForText("用户名或密码错误")
        type("密码", StandInBackend.PASSWORD)
        press("登录")
        rule.waitForText("小听")
        assertEquals(1, StandInBackend.tokens[AuthTokenStore.token])
        // Later calls carry the token: the favourites tab lists the user's songs.
        rule.tab("收藏").performClick()
        rule.waitForText("山海之间")
        rule.waitForText("晨光序曲")
    }

    @Test
    fun registerWithTheEmailCodeSignsIn() {
        val email = "newbie@aldenor.test"
        openGuestProfileButton(1)
        type("用户名", "newbie")
        type("昵称", "新人")
        type("邮箱", email)
        press("发验证码")
        rule.waitForText("验证码已发送至 $email")
        type("邮箱验证码", StandInBackend.sentCode(email)!!)
        type("密码", "newbie123")
        type("确认密码", "newbie123")
        press("注册")
        rule.settleUntil { !rule.hasText("邮箱验证码") && rule.hasText("新人") }
        val user = StandInBackend.user("newbie")
        assertEquals(email, user.email)
        assertEquals(user.id, StandInBackend.tokens[AuthTokenStore.token])
    }

    @Test
    fun registerShowsEachMistakeTheBackendFinds() {
        val email = "second@aldenor.test"
        openGuestProfileButton(1)
        // An email already in use gets no code.
        type("邮箱", "listener@aldenor.test")
        press("发验证码")
        rule.waitForText("该邮箱已被使用")
        type("邮箱", email)
        press("发验证码")
        rule.waitForText("验证码已发送至 $email")
        val code = StandInBackend.sentCode(email)!!
        type("用户名", "second")
        type("密码", "second123")
        type("确认密码", "second123")
        // Picks a six-digit value that cannot equal the code that was sent.
        type("邮箱验证码", if (code == "000000") "111111" else "000000")
        press("注册")
        rule.waitForText("验证码错误或已过期")
        type("邮箱验证码", code)
        type("用户名", StandInBackend.USER)
        press("注册")
        rule.waitForText("用户名已存在")
        type("用户名", "second")
        type("确认密码", "second124")
        press("注册")
        rule.waitForText("两次输入的密码不一致")
        assertNull(StandInBackend.users.find { it.username == "second" })
        assertEquals("", AuthTokenStore.token)
        // Only a successful registration removes the stored code, so it is still there after three
        // refusals.
        assertNotEquals(null, StandInBackend.sentCode(email))
    }
}
