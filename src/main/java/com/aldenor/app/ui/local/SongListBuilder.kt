/*
 * Fills a lazy list with one row per display track. Rows are keyed by SongUriKey, and all rows
 * share the null content type.
 */
package com.aldenor.app.ui.local

import androidx.compose.foundation.lazy.LazyListScope
import com.aldenor.app.models.Song

internal class SongListBuilder(
    private val displayTracks: List<Song>,
    private val onSongClick: (Song, List<Song>) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The same list serves as items and displayTracks, so a clicked song always belongs to the
        // list passed to onSongClick.
        val itemContent = SongItemContent(displayTracks, onSongClick, displayTracks)
        lazyColumn.items(
            count = displayTracks.size,
            key = IndexedKey(SongUriKey, displayTracks),
            contentType = IndexedContentType(NoContentType, displayTracks),
            itemContent = { index -> itemContent(this, index) },
        )
    }
}
