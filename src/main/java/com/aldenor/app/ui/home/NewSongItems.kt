/*
 * Draws one row of a lazy song list: the song at index in items becomes a SongItem with cached
 * click and favorite handlers and a favorite flag.
 */
package com.aldenor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SongItem

/**
 * Lambda: new songs items
 */
class NewSongItems(
    private val items: List<Song>,
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val favoriteIds: Set<Int>,
    private val onFavoriteToggle: (Song) -> Unit,
    private val newSongs: MutableState<List<Song>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // newSongs.value is read when clicked, so the state's current list is passed, not items.
        val click = remember(onSongClick, song) { { onSongClick(song, newSongs.value) } }
        // Not remembered; recomputed from favoriteIds on each composition.
        val isFavorite = song.id in favoriteIds
        val toggleFavorite = remember(onFavoriteToggle, song) { { onFavoriteToggle(song) } }
        SongItem(song = song, onClick = click, isFavorited = isFavorite, onFavoriteClick = toggleFavorite)
    }
}
