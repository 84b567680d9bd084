/*
 * Turns coin log entries into display text and narrows lists of them. Timestamps go through
 * parseCoinLogInstant, which accepts ISO instants or local date-times read as UTC. The formatters
 * and the date filter convert the result to the device's default zone. When parsing fails, they
 * cut the raw string instead. The filter applies kind, day range and keyword checks in that order.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.models.CoinLogItem

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Labels, descriptions, time formatting and filtering for coin log entries. */
object CoinLogUi {
    private val fmtFull: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val fmtShort: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * Throws if both the ISO form and the fallback fail to parse, so every caller here wraps it in
     * try/catch.
     */
    fun parseCoinLogInstant(iso: String): Instant {
        val s = iso.trim()
        return try {
            Instant.parse(s)
        } catch (e: Exception) {
            // Fall back to a local date-time without fractional seconds, read as UTC
            LocalDateTime.parse(s.replace(' ', 'T').substringBefore('.'))
                .atZone(ZoneOffset.UTC)
                .toInstant()
        }
    }

    /**
     * Returns null when nothing parses, and filter then drops the entry.
     */
    private fun logLocalDate(iso: String?): LocalDate? {
        if (iso.isNullOrBlank()) return null
        return try {
            parseCoinLogInstant(iso).atZone(ZoneId.systemDefault()).toLocalDate()
        } catch (e: Exception) {
            try {
                // Reads the first ten characters as a plain ISO date, without any zone conversion.
                LocalDate.parse(iso.take(10))
            } catch (e1: Exception) {
                null
            }
        }
    }

    /**
     * Null, "deduct" and any unknown kind all fall to the spending label.
     */
    fun kindLabel(kind: String?): String =
        when (kind) {
            "recharge", "wechat_pay", "alipay_pay" -> "充值"
            "adjust" -> "调整"
            else -> "消费"
        }

    fun descText(log: CoinLogItem): String {
        val t = log.resourceTitle?.trim().orEmpty()
        // Only deduct entries with a title get the song or video prefix. Other kinds show the bare
        // title, or "-" when it is blank.
        if (log.kind == "deduct" && t.isNotEmpty()) {
            val prefix = if (log.resourceType == "song" || log.resourceType == "musician_song") "歌曲：" else "视频："
            return prefix + t
        }
        return t.ifBlank { "-" }
    }

    fun formatTimeShort(iso: String?): String {
        if (iso.isNullOrBlank()) return "—"
        return try {
            parseCoinLogInstant(iso).atZone(ZoneId.systemDefault()).format(fmtShort)
        } catch (e: Exception) {
            // Sixteen characters keeps the yyyy-MM-dd HH:mm shape of fmtShort.
            iso.replace('T', ' ').take(16)
        }
    }

    fun formatTimeFull(iso: String?): String {
        if (iso.isNullOrBlank()) return "—"
        return try {
            parseCoinLogInstant(iso).atZone(ZoneId.systemDefault()).format(fmtFull)
        } catch (e: Exception) {
            iso.replace('T', ' ').take(19)
        }
    }

    /** An empty [kindFilter] matches every kind; "recharge" also matches the payment kinds. */
    fun filter(
        logs: List<CoinLogItem>,
        kindFilter: String,
        dateStart: LocalDate?,
        dateEnd: LocalDate?,
        descKeyword: String,
    ): List<CoinLogItem> {
        val q = descKeyword.trim().lowercase()
        // Bounds are compared as yyyy-MM-dd strings. Zero-padding makes string order match date
        // order, and both ends are inclusive.
        val startBound = dateStart?.toString()
        val endBound = dateEnd?.toString()
        return logs.filter { log ->
            if (kindFilter.isNotEmpty()) {
                if (kindFilter == "recharge") {
                    if (log.kind !in listOf("recharge", "wechat_pay", "alipay_pay")) return@filter false
                } else if (log.kind != kindFilter) {
                    return@filter false
                }
            }
            if (startBound != null || endBound != null) {
                // Whenever either bound is set, entries with a missing or unparsable createdAt are
                // excluded.
                val day = logLocalDate(log.createdAt) ?: return@filter false
                val ds = day.toString()
                if (startBound != null && ds < startBound) return@filter false
                if (endBound != null && ds > endBound) return@filter false
            }
            // The keyword is a case-insensitive substring match, so a prefix like "歌曲：" can match
            // too.
            if (q.isNotEmpty() && !descText(log).lowercase().contains(q)) return@filter false
            true
        }
    }
}
