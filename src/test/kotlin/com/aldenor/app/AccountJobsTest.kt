package com.aldenor.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import coil.imageLoader
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.stub.StandInBackend
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The signed-in user's account: log out, avatar upload, account settings. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(StandInBackend.USER)
    @get:Rule(order = 1) val readAnnouncements = AnnouncementsReadRule(StandInBackend.USER)
    @get:Rule(order = 2) val rule = mainActivityRule()

    private val me get() = StandInBackend.user(StandInBackend.USER)
    private val authVm get() = ViewModelProvider(rule.activity)[AuthViewModel::class.java]

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun type(label: String, text: String) = field(label).performScrollTo().performTextReplacement(text)

    private fun press(text: String) = rule.onNode(hasClickAction() and hasText(text)).performScrollTo().performClick()

    private fun toastShown(text: String) = try {
        rule.settleUntil { ShadowToast.showedToast(text) }
    } catch (e: AssertionError) {
        throw AssertionError("no toast '$text'; the latest: ${ShadowToast.getTextOfLatestToast()}", e)
    }

    /**
     * The signed-in profile's tappable parts, top to bottom (most labels are blank): 0 the avatar,
     * 1 the avatar button, 2 coins, 3 announcements, 4 robot, 5 account settings, 6 musician, last logout.
     */
    private fun profilePart(index: Int) =
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction())).let { all ->
            all[if (index < 0) all.fetchSemanticsNodes().size + index else index]
        }.performScrollTo().performClick()

    private fun openProfile() {
        rule.waitForText("听见每一天")
        rule.tab("我的").performClick()
        rule.waitForText("小听")
    }

    private fun openAccountSettings() {
        openProfile()
        profilePart(5)
        rule.waitForText("账户与安全")
        rule.settleUntil { rule.onAllNodes(hasText("当前邮箱") and hasText(me.email)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Taps the avatar and answers the image picker (GetContent, image/x) with [result]. */
    private fun pickAvatar(result: Uri?) {
        profilePart(0)
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("image/*", started.intent.type)
        shadow.receiveResult(started.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            result?.let { Intent().setData(it) })
    }

    /** An image as a picker hands it over: a content Uri of a provider that gives a stream but no file descriptor. */
    private fun pickedImage(name: String, bytes: ByteArray): Uri {
        Robolectric.setupContentProvider(PickedImages::class.java, "picked.images")
        return Uri.parse("content://picked.images/$name")
            .also { shadowOf(rule.activity.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }
    }

    @Test
    fun logOutDropsTheTokenAndShowsTheGuestButtons() {
        openProfile()
        val token = AuthTokenStore.token
        profilePart(-1)
        rule.waitForText("未登录可试听", substring = true)
        assertEquals("", AuthTokenStore.token)
        assertNull(StandInBackend.tokens[token])
        // The guest's first button opens the login screen.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))[0].performClick()
        rule.waitForText("用户名")
        rule.pressBack()
        // Signed out, a heart is only a hint to log in; nothing reaches the backend.
        rule.tab("首页").performClick()
        rule.waitForText("晨光序曲")
        rule.onAllNodes(hasContentDescription("收藏") and !isSelectable())[0].performClick()
        toastShown("请先登录后再使用收藏")
        assertEquals(setOf(1, 3), me.favourites)
    }

    @Test
    fun avatarUploadReachesTheBackendAndTheNewUrlIsUsed() {
        val png = Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        openProfile()
        pickAvatar(pickedImage("face.png", png))
        toastShown("保存成功")
        assertArrayEquals(png, me.avatarFile!!.bytes)
        // The part is named after the picked type: avatar.png, sent as image/png.
        assertEquals("avatar.png", me.avatarFile!!.filename)
        assertEquals("image/png", me.avatarFile!!.contentType)
        val url = me.avatar!!
        assertTrue(url.startsWith(StandInBackend.baseUrl + "media/avatar/") && url.endsWith(".png"))
        // The profile reloads and its avatar image loads the new URL from the backend.
        rule.settleUntil { authVm.user.value?.avatar == url }
        rule.settleUntil { rule.activity.imageLoader.memoryCache?.keys.orEmpty().any { it.key == url } }
    }

    @Test
    fun aCancelledPickOrAnEmptyImageUploadsNothing() {
        openProfile()
        pickAvatar(null)
        rule.waitForIdle()
        pickAvatar(pickedImage("empty.png", ByteArray(0)))
        toastShown("无法读取图片")
        assertNull(me.avatarFile)
        assertNull(me.avatar)
    }

    @Test
    fun accountSettingsChangeNicknameAndEmail() {
        val email = "morning@aldenor.test"
        openAccountSettings()
        type("昵称", "晨跑者")
        press("保存昵称")
        toastShown("保存成功")
        assertEquals("晨跑者", me.nickname)
        type("新邮箱", email)
        press("发验证码")
        toastShown("验证码已发送至 $email")
        type("邮箱验证码", StandInBackend.sentCode(email)!!)
        press("确认换绑邮箱")
        rule.settleUntil { rule.onAllNodes(hasText("当前邮箱") and hasText(email)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(email, me.email)
        rule.pressBack()
        rule.settleUntil { !rule.hasText("账户与安全") && rule.hasText("晨跑者") }
    }

    @Test
    fun accountSettingsChangePasswordThenSignsOut() {
        openAccountSettings()
        type("新密码", "fresh-pass")
        type("确认密码", "fresh-pass")
        press("修改密码")
        toastShown("密码已修改，请重新登录")
        // The message stays 600 ms, then the session ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        rule.waitForText("请先登录")
        assertEquals("fresh-pass", me.password)
        assertEquals("", AuthTokenStore.token)
    }

    @Test
    fun accountSettingsShowTheMistakes() {
        openAccountSettings()
        // The nickname field takes at most 8 characters; an empty one is refused by the backend.
        type("昵称", "一二三四五六七八")
        type("昵称", "一二三四五六七八九")
        rule.settleUntil { rule.onAllNodes(hasText("昵称") and hasText("一二三四五六七八")).fetchSemanticsNodes().isNotEmpty() }
        type("昵称", "")
        press("保存昵称")
        rule.waitForText("昵称需为1到8个字")
        // An email another account uses gets no code; a wrong code changes nothing.
        type("新邮箱", "musician@aldenor.test")
        press("发验证码")
        toastShown("该邮箱已被使用")
        type("新邮箱", "other@aldenor.test")
        press("发验证码")
        toastShown("验证码已发送至 other@aldenor.test")
        type("邮箱验证码", "12345")
        press("确认换绑邮箱")
        rule.waitForText("验证码错误或已过期")
        // A short password and a confirmation that differs never reach the backend.
        type("新密码", "abc")
        type("确认密码", "abc")
        press("修改密码")
        rule.waitForText("新密码至少6个字符")
        type("新密码", "abcdef")
        type("确认密码", "abcdeg")
        press("修改密码")
        rule.waitForText("两次输入的密码不一致")
        assertEquals("小听", me.nickname)
        assertEquals("listener@aldenor.test", me.email)
        assertEquals(StandInBackend.PASSWORD, me.password)
    }
}

/** The picker's image provider: PNG images, read as streams (registered per test), no file descriptors. */
class PickedImages : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
}
