/*
 * Renders one lazy-list row by looking up the song at the index and showing it with SongItem. The
 * row's click action carries the whole displayTracks list along with the song.
 */
package com.aldenor.app.ui.local

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SongItem

class SongItemContent(
    private val items: List<Song>,
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val displayTracks: List<Song>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; the lazy list calls this only for indices 0 until the
        // count it was given.
        val song = items[index]
        SongItem(
            song,
            SongClickAction(onSongClick, song, displayTracks),
            false,
            null,
            false,
        )
    }
}
