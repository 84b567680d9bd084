/*
 * Checks CoinLogUi's filters and time parsing, plus two profile text helpers, against six fixed
 * coin logs. The default time zone is pinned to Asia/Shanghai, UTC+8, before each test and put
 * back after it, because date bounds are compared as local days and a late UTC time falls on the
 * next local date.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.models.CoinLogItem
import java.time.Instant
import java.time.LocalDate
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class ProfileRulesTest {
    private lateinit var savedZone: TimeZone

    @Before
    fun pinZone() {
        savedZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
    }

    @After
    fun restoreZone() {
        TimeZone.setDefault(savedZone)
    }

    /**
     * The logs cover a Z time, a space-separated time, fractional seconds, a null time, an
     * unparseable time and an empty title.
     */
    private val logs = listOf(
        CoinLogItem(100, "recharge", null, null, "2024-03-01T02:00:00Z"),
        CoinLogItem(30, "wechat_pay", null, null, "2024-03-02 10:00:00"),
        CoinLogItem(-5, "deduct", "song", "Blue Night", "2024-03-03T23:30:00Z"),
        CoinLogItem(-8, "deduct", "video", "MV Live", "2024-03-05T12:00:00.123Z"),
        CoinLogItem(2, "adjust", null, null, null),
        CoinLogItem(10, "alipay_pay", null, "", "2024-03-07xx"),
    )

    private fun amounts(kind: String = "", start: LocalDate? = null, end: LocalDate? = null, q: String = "") =
        CoinLogUi.filter(logs, kind, start, end, q).map { it.amount }

    @Test
    fun kindFilterMatchesAllRechargeKindsOrTheExactKind() {
        assertEquals(listOf(100, 30, -5, -8, 2, 10), amounts())
        // recharge matches every recharge channel kind here, recharge, wechat_pay and alipay_pay,
        // while other kinds must match exactly.
        assertEquals(listOf(100, 30, 10), amounts(kind = "recharge"))
        assertEquals(listOf(-5, -8), amounts(kind = "deduct"))
        assertEquals(listOf(2), amounts(kind = "adjust"))
    }

    @Test
    fun dateBoundsAreInclusiveLocalDaysAndDropLogsWithoutADate() {
        // 2024-03-03T23:30Z is 2024-03-04 in Shanghai; a space-separated time is read as UTC.
        assertEquals(listOf(-5), amounts(start = LocalDate.of(2024, 3, 4), end = LocalDate.of(2024, 3, 4)))
        // The 30-coin log's time is taken as 10:00 UTC, which is 18:00 local on 2 March, still
        // inside the inclusive end day.
        assertEquals(listOf(100, 30), amounts(end = LocalDate.of(2024, 3, 2)))
        // An unparseable time falls back to its first ten characters; a null time is left out.
        assertEquals(listOf(-8, 10), amounts(start = LocalDate.of(2024, 3, 5)))
    }

    @Test
    fun keywordMatchesTheDescriptionIgnoringCaseAndSpaces() {
        assertEquals(listOf(-5), amounts(q = "  blue "))
        // This query matches only the log whose resource type is video, not the song deduct.
        assertEquals(listOf(-8), amounts(q = "视频："))
        assertEquals(listOf(-5, -8), amounts(kind = "deduct", q = "："))
        // The description of each non-deduct log contains '-', while neither deduct description
        // does.
        assertEquals(listOf(100, 30, 2, 10), amounts(q = "-"))
    }

    @Test
    fun coinLogTimesParseIsoAndSpaceSeparatedForms() {
        // Surrounding spaces are trimmed and the half second is dropped, since the result equals
        // the whole-second instant.
        assertEquals(Instant.parse("2024-03-02T10:00:00Z"), CoinLogUi.parseCoinLogInstant(" 2024-03-02 10:00:00.5 "))
        assertEquals(Instant.parse("2024-03-01T02:00:00Z"), CoinLogUi.parseCoinLogInstant("2024-03-01T02:00:00Z"))
        // Formatted in the pinned zone, so 02:00 UTC shows as 10:00.
        assertEquals("2024-03-01 10:00", CoinLogUi.formatTimeShort("2024-03-01T02:00:00Z"))
    }

    @Test
    fun musicianSongStatusLabelNamesKnownStatusesAndKeepsOthers() {
        assertEquals("待审核", musicianSongStatusLabel("pending"))
        assertEquals("已上架", musicianSongStatusLabel("active"))
        assertEquals("已下架", musicianSongStatusLabel("taken_down"))
        assertEquals("删除审核中", musicianSongStatusLabel("delete_requested"))
        assertEquals("下架审核中", musicianSongStatusLabel("takedown_requested"))
        // An unknown status comes back unchanged and null gives a dash.
        assertEquals("archived", musicianSongStatusLabel("archived"))
        assertEquals("—", musicianSongStatusLabel(null))
    }

    @Test
    fun announcementPlainPreviewDropsTagsAndOuterSpace() {
        assertEquals("维护通知\n今晚 22:00 停服", announcementPlainPreview("  <p><b>维护通知</b></p>\n今晚 22:00 停服<br/> "))
        assertEquals("", announcementPlainPreview(null))
    }
}
