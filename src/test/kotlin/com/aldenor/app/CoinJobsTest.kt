package com.aldenor.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.aldenor.stub.StandInBackend
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Coins: the wallet, the full coin logs and their filters, recharge with its order and polling. */
@RunWith(RobolectricTestRunner::class)
class CoinJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule(signedInAs = StandInBackend.USER)
    /** No announcements, so no unread popup comes up over these screens. */
    @get:Rule(order = 1) val noPopup = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = StandInBackend.announcements.clear().also { base.evaluate() }
        }
    }
    @get:Rule(order = 2) val rule = mainActivityRule()

    private val savedZone: TimeZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    private val me get() = StandInBackend.user(StandInBackend.USER)

    private fun press(text: String) = rule.onNode(hasClickAction() and hasText(text)).performScrollTo().performClick()

    /** Waits longer than waitForText: the cores are shared. */
    private fun see(text: String) = rule.settleUntil(60_000) { rule.hasText(text) }

    /** The sheet polls the order every 2.5 s of the compose clock: runs that clock on until [check] holds. */
    private fun pollUntil(check: () -> Boolean) = rule.settleUntil(60_000) {
        rule.mainClock.advanceTimeBy(250)
        check()
    }

    /** Profile tab, then its coins card (the one showing the balance). */
    private fun openWallet() {
        see("听见每一天")
        rule.onNode(isSelectable() and hasText("我的")).performClick()
        see("23 乐币")
        press("23 乐币")
        see("乐币余额")
    }

    private fun openRechargeAndPay(amountLabel: String, channelLabel: String) {
        press("充值")
        see("选择充值额度")
        press(amountLabel)
        see("选择支付方式")
        press(channelLabel)
    }

    @Test
    fun rechargeCreatesAnOrderKeepsPollingWhileUnpaidAndRefreshesTheBalanceOncePaid() {
        openWallet()
        see("-3 乐币")
        openRechargeAndPay("30 乐币（15.0 元）", "微信支付")
        see("请使用微信扫码支付")
        assertTrue(rule.hasText("30 乐币"))
        val order = StandInBackend.orders.single()
        assertEquals(listOf(me.id, 30, "wechat", "unpaid"), listOf(order.userId, order.coins, order.channel, order.status))
        // The billing stand-in never pays by itself: four polls later the QR sheet is still up.
        var ticks = 0
        pollUntil { ++ticks > 40 }
        assertTrue(rule.hasText("请使用微信扫码支付"))
        assertEquals(23, me.coins)

        StandInBackend.markOrderPaid(order.id)
        pollUntil { !rule.hasText("请使用微信扫码支付") }
        assertTrue(ShadowToast.showedToast("充值成功"))
        see("53 乐币")
        see("+30 乐币")
    }

    @Test
    @Config(qualifiers = "h900dp") // tall enough for every log row to be laid out
    fun coinLogsNarrowByKindChipsDateRangeAndKeyword() {
        // West of UTC, so a picked day read in the device's zone would land on the day before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        openWallet()
        see("-3 乐币")
        press("查看全部")
        see("描述关键词")
        val all = listOf("充值 15.0 元", "歌曲：山海之间", "视频：山海之间 现场版")
        fun shows(vararg expected: String) = rule.settleUntil(60_000) { all.all { rule.hasText(it) == it in expected } }
        shows(*all.toTypedArray())

        rule.onNode(hasClickAction() and hasText("消费")).performClick()
        shows("歌曲：山海之间", "视频：山海之间 现场版")
        rule.onNode(hasClickAction() and hasText("充值")).performClick()
        shows("充值 15.0 元")
        rule.onNode(hasClickAction() and hasText("调整")).performClick()
        see("暂无消费记录")
        rule.onNode(hasClickAction() and hasText("全部")).performClick()
        shows(*all.toTypedArray())

        fun pick(button: String, typed: String, shown: String) {
            rule.onNode(hasClickAction() and hasText(button)).performClick()
            rule.settleUntil(60_000) { rule.dialogShown() }
            rule.onNode(hasContentDescription("Switch to text input mode")).performClick()
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(typed)
            rule.onNode(hasClickAction() and hasText("确认")).performClick()
            see(shown)
        }
        pick("开始日期", "01062025", "2025-01-06")
        shows("歌曲：山海之间", "视频：山海之间 现场版")
        pick("结束日期", "01312025", "2025-01-31")
        shows("歌曲：山海之间")

        // The harmless mistake: a keyword that matches nothing in the range empties the list, and
        // clearing it brings the range's entry back.
        val keyword = rule.onNode(hasSetTextAction() and hasText("描述关键词"))
        keyword.performTextInput("现场")
        see("暂无消费记录")
        keyword.performTextReplacement("")
        shows("歌曲：山海之间")
    }

    @Test
    fun pollingStopsWithAHintWhenTheSessionExpires() {
        openWallet()
        openRechargeAndPay("10 乐币（5.0 元）", "支付宝支付")
        see("请使用支付宝扫码支付")
        assertEquals("alipay", StandInBackend.orders.single().channel)
        StandInBackend.tokens.clear()
        pollUntil { rule.hasText("登录已过期，请关闭充值页后重新登录") }
        assertTrue(rule.hasText("请使用支付宝扫码支付"))
        assertEquals("unpaid", StandInBackend.orders.single().status)
    }
}
