/*
 * Tests the player's pure helpers, LRC parsing, the current-line lookup and the repeat-mode icon
 * choice, all from one fixed LRC sample.
 */
package com.aldenor.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayerRulesTest {
    private val lrc = "[ti:歌名]\n[00:01.00]第一行\n[00:05.50]第二行\n[01:02.3][00:03.00]副歌\n没有时间的行"

    @Test
    fun lrcLinesAreTimedAndSortedWithMetadataDropped() {
        val lines = parseLrc(lrc)
        // The two-stamp line gives two entries, [01:02.3] reads as 62 300 ms so a single fraction
        // digit counts as tenths, and the metadata and untimed lines are dropped.
        assertEquals(listOf(1_000L, 3_000L, 5_500L, 62_300L), lines.map { it.timeMs })
        assertEquals(listOf("第一行", "副歌", "第二行", "副歌"), lines.map { it.text })
    }

    @Test
    fun currentLyricLineFollowsProgress() {
        val lines = parseLrc(lrc)
        assertEquals(-1, currentLrcIndex(lines, 0L))
        assertEquals(-1, currentLrcIndex(lines, 999L))
        assertEquals(0, currentLrcIndex(lines, 1_000L))
        // The index is the last line whose time is at or before the progress: 5 499 ms still sits
        // on the 3 000 ms line, and anything before 1 000 ms gives -1.
        assertEquals(1, currentLrcIndex(lines, 5_499L))
        assertEquals(2, currentLrcIndex(lines, 5_500L))
        assertEquals(3, currentLrcIndex(lines, 600_000L))
    }

    @Test
    fun repeatCycleIcons() {
        assertEquals(Pair(Icons.Default.Repeat, "循环：关"), repeatModeIcon(0))
        assertEquals(Pair(Icons.Default.RepeatOne, "单曲循环"), repeatModeIcon(1))
        assertEquals(Pair(Icons.Default.Repeat, "列表循环"), repeatModeIcon(2))
    }
}
