package com.aldenor.app

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.aldenor.stub.StandInBackend
import java.io.ByteArrayInputStream
import java.time.YearMonth
import java.time.ZoneOffset
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Musician jobs: certification (as the listener, who is not yet a musician), then as the musician
 * my songs with the monthly earnings, the upload, and a song's detail with play, takedown and
 * delete requests.
 */
@RunWith(RobolectricTestRunner::class)
class MusicianJobsTest {
    /** Tests named cert* apply as the listener; the others are the musician's. */
    @get:Rule(order = 0) val standIn = TestRule { base, d ->
        StandInRule(if (d.methodName.startsWith("cert")) StandInBackend.USER else StandInBackend.MUSICIAN).apply(base, d)
    }
    /** No announcements, so no unread popup comes up over these screens. */
    @get:Rule(order = 1) val noPopup = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = StandInBackend.announcements.clear().also { base.evaluate() }
        }
    }
    @get:Rule(order = 2) val rule = mainActivityRule()

    private fun song(id: Int) = StandInBackend.songs.first { it.id == id }

    /** Waits longer than waitForText: the cores are shared. */
    private fun until(check: () -> Boolean) = rule.settleUntil(60_000, check)

    private fun see(text: String, substring: Boolean = false) = until { rule.hasText(text, substring) }

    /** Taps the button or row showing [text], scrolled into view where it sits in a scrolling column. */
    private fun press(text: String) = rule.onNode(hasClickAction() and hasText(text)).let { node ->
        if (rule.onAllNodes(hasClickAction() and hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            node.performScrollTo()
        }
        node.performClick()
    }

    /** Scrolls the (loaded) lazy list of my songs to the row or line showing [text]. */
    private fun scrollListTo(text: String) {
        until { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    }

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    /**
     * The profile's tappable parts, top to bottom (their labels are blank): 0 the avatar, 1 the
     * avatar button, 2 coins, 3 announcements, 4 robot, 5 account settings, 6 musician
     * certification, 7 my songs (musicians only), last logout.
     */
    private fun openProfilePart(index: Int, balance: String) {
        see("听见每一天")
        rule.onNode(isSelectable() and hasText("我的")).performClick()
        see(balance)
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))[index].performScrollTo().performClick()
    }

    private fun openMySongs() {
        openProfilePart(7, "100 乐币")
        see("我的歌曲")
        see("海边的信")
    }

    private fun openSongDetail(title: String) {
        openMySongs()
        scrollListTo(title)
        press(title)
        see("管理详情")
        see("状态：", substring = true)
    }

    /** A picked file: a content Uri whose bytes Robolectric's content resolver hands out. */
    private fun picked(name: String, bytes: ByteArray): Uri =
        Uri.parse("content://com.aldenor.test.files/$name").also { uri ->
            shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        }

    /** Taps [button] and answers the GetContent picker it starts (for [type]) with [uri]. */
    private fun pick(button: String, type: String, uri: Uri) {
        press(button)
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals(type, started.intent.type)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private val audio = byteArrayOf(82, 73, 70, 70, 1, 2, 3, 4)
    private val image = byteArrayOf(-119, 80, 78, 71, 9, 8, 7)

    @Test
    fun certApplicationReachesTheStandInAndTheStatusBecomesPending() {
        openProfilePart(6, "23 乐币")
        see("状态：未认证")
        type("艺名", "晚风")
        type("简介（选填）", "写给夜晚的歌")
        pick("选择认证歌曲", "audio/*", picked("demo.mp3", audio))
        see("已选认证歌曲，点击更换")
        pick("选择工程截图", "image/*", picked("project.png", image))
        see("已选工程截图，点击更换")
        press("提交申请")

        see("状态：待审核")
        see("艺名：晚风")
        see("申请已提交，请等待审核")
        assertFalse(rule.hasText("提交申请"))
        val a = StandInBackend.applications.getValue(StandInBackend.user(StandInBackend.USER).id)
        assertEquals(listOf("晚风", "写给夜晚的歌", "pending"), listOf(a.stageName, a.intro, a.status))
        assertArrayEquals(audio, a.files.getValue("certSong").bytes)
        assertArrayEquals(image, a.files.getValue("certScreenshot").bytes)
    }

    @Test
    fun certRefusesAMissingStageNameOrFileBeforeSending() {
        openProfilePart(6, "23 乐币")
        see("状态：未认证")
        pick("选择认证歌曲", "audio/*", picked("demo.mp3", audio))
        press("提交申请")
        see("请填写艺名")
        type("艺名", "   ")
        press("提交申请")
        see("请填写艺名")
        type("艺名", "晚风")
        press("提交申请")
        see("请选择认证歌曲与工程截图")
        assertNull(StandInBackend.applications[StandInBackend.user(StandInBackend.USER).id])
        assertTrue(rule.hasText("状态：未认证"))
    }

    @Test
    fun mySongsListTheirStatusAndCoinsWithTheMonthlyEarningsAndOpenTheDetail() {
        openMySongs()
        for (t in listOf("海边的信", "旧照片", "夏夜微风", "告别之前")) {
            scrollListTo(t)
            see(t)
        }
        scrollListTo("播放：40 · 累计收入：55")
        see("已上架")
        scrollListTo("下架审核中")
        // Months newest first: the current one unsettled, past ones settled, 20% kept by the site.
        val now = YearMonth.now(ZoneOffset.UTC)
        scrollListTo("乐币收入（按月对账）")
        scrollListTo("${now.year} 年 ${now.monthValue} 月")
        see("未结算")
        scrollListTo("总收入 40 · 站点扣除 8 · 实得 32 乐币")
        see("2025 年 1 月")
        see("已结算 乐币结算", substring = true)

        scrollListTo("海边的信")
        press("海边的信")
        see("管理详情")
        see("状态：已上架")
        see("分类：流行")
        see("播放：40 · 累计收入：55")
    }

    @Test
    fun uploadSendsEveryFieldAndTheNewSongAppearsPending() {
        openMySongs()
        press("投稿音乐")
        see("选择音频文件 *")
        type("歌名", "潮汐")
        type("艺人", "阿屿")
        type("专辑（可空）", "海边")
        press("不指定")
        press("摇滚")
        see("摇滚")
        press("不推荐")
        press("最新上架")
        see("最新上架")
        type("歌词（可空，支持后续扩展）", "[00:01.00]潮起")
        val audioUri = picked("tide.wav", audio)
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(rule.activity, audioUri), MediaMetadataRetriever.METADATA_KEY_DURATION, "215000")
        pick("选择音频文件 *", "audio/*", audioUri)
        see("已选音频，点击更换")
        pick("选择封面图（选填）", "image/*", picked("tide.png", image))
        see("已选封面，点击更换")
        press("提交上传")
        see("我的歌曲")

        until { StandInBackend.songs.any { it.title == "潮汐" } }
        val s = StandInBackend.songs.first { it.title == "潮汐" }
        assertEquals(listOf("阿屿", "海边", 2, "new", "[00:01.00]潮起", 215, "pending", 2),
            listOf(s.artist, s.album, s.categoryId, s.homeSection, s.lyrics, s.duration, s.status, s.ownerId))
        assertArrayEquals(audio, s.audio!!.bytes)
        assertArrayEquals(image, s.cover!!.bytes)
        // Back on my songs (one step back), which reloads with the new song awaiting review.
        scrollListTo("潮汐")
        see("待审核")
    }

    @Test
    fun uploadRefusesAMissingTitleAudioCoverOrCategoryBeforeSending() {
        openMySongs()
        press("投稿音乐")
        see("选择音频文件 *")
        val before = StandInBackend.songs.size
        press("提交上传")
        see("请填写标题")
        type("歌名", "潮汐")
        press("提交上传")
        see("请选择音频")
        pick("选择音频文件 *", "audio/*", picked("tide.wav", audio))
        press("提交上传")
        see("请选择封面")
        pick("选择封面图（选填）", "image/*", picked("tide.png", image))
        press("提交上传")
        see("请选择分类")
        assertEquals(before, StandInBackend.songs.size)
    }

    @Test
    fun songDetailPlaysAnActiveSongAndRequestsItsTakedownWithAReason() {
        openSongDetail("海边的信")
        see("状态：已上架")
        press("播放")
        // The player opens on the musician's song (played as id -101).
        until { !rule.hasText("管理详情") && rule.onAllNodes(hasContentDescription("播放列表")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.hasText("阿屿"))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        see("管理详情")

        press("申请下架")
        see("确定申请下架《海边的信》？")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("混音需要重做")
        rule.onNode(hasClickAction() and hasText("确认") and hasAnyAncestor(isDialog())).performClick()
        see("状态：下架审核中")
        see("申请说明：混音需要重做")
        see("已提交下架申请")
        assertEquals(listOf("takedown_requested", "混音需要重做"), listOf(song(101).status, song(101).requestReason))
        for (t in listOf("播放", "申请下架", "申请删除")) assertFalse(rule.hasText(t))
    }

    @Test
    fun songDetailOfflineShowsTheErrorAndKeepsTheAppOpen() {
        openMySongs()
        scrollListTo("海边的信")
        StandInBackend.unreachable = "/api/musician/songs"
        press("海边的信")
        see("管理详情")
        // The failed request's message shows in place of the song.
        until { rule.screenTexts().any { it != "管理详情" } }
        assertFalse(rule.hasText("状态：", substring = true))
    }

    @Test
    fun songDetailOffersActionsByStatusAndTakesNoOverlongReason() {
        openSongDetail("夏夜微风")
        see("状态：已下架")
        // A taken-down song can only be deleted.
        assertFalse(rule.hasText("播放"))
        assertFalse(rule.hasText("申请下架"))
        press("申请删除")
        see("删除不可恢复，确定申请删除？")
        val field = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // The harmless mistake: a reason over 300 characters is not taken.
        field.performTextInput("长".repeat(301))
        assertFalse(rule.hasText("长".repeat(301)))
        field.performTextInput("不再发行")
        rule.onNode(hasClickAction() and hasText("确认") and hasAnyAncestor(isDialog())).performClick()
        see("状态：删除审核中")
        see("已提交删除申请")
        assertEquals(listOf("delete_requested", "不再发行"), listOf(song(103).status, song(103).requestReason))

        // A pending song offers no action at all.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        see("我的歌曲")
        scrollListTo("旧照片")
        press("旧照片")
        see("状态：待审核")
        for (t in listOf("播放", "申请下架", "申请删除")) assertFalse(rule.hasText(t))
        assertNull(song(102).requestReason)
    }
}
