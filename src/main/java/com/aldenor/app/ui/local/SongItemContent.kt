package com.aldenor.app.ui.local

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SongItem

class SongItemContent(
    private val items: List<Song>,
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val displayTracks: List<Song>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark the scope and index parameters as changed or unchanged for skipping
        var changed = changed
        // Bits 0x6 hold the scope state: 0x4 means changed, 0x2 means unchanged. They are filled
        // only if the caller left them unset.
        if ((changed and 0x6) == 0) {
            changed = changed or if (composer.changed(lazyItemScope)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for index: 0x20 means changed, 0x10 means unchanged.
        if ((changed and 0x30) == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skipping needs 0x80, 0x10 and 0x2 set and 0x1 clear. 0x80 must already be in the
        // incoming value, because neither step above sets it.
        if ((changed and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Each start is matched by the end below under the same isTraceInProgress check.
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // Safe only while index is below items.size, which the caller's count guarantees.
            val song = items[index]
            composer.startReplaceGroup(248742533)
            // (changed and 0xe) is at most 0xe, shifting by 3 leaves at most 1, and masking with
            // 0xe clears that. So this always passes 0x6d80.
            SongItem(
                song,
                SongClickAction(onSongClick, song, displayTracks),
                false,
                null,
                false,
                composer,
                (((changed and 0xe) shr 3) and 0xe) or 0x6d80,
                0,
            )
            // Must stay paired with startReplaceGroup above on every path through this branch.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
