/*
 * Renders one song row of a lazy list by index and sets up click and favorite callbacks for that
 * song.
 */
package com.aldenor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SongItem

class ExclusiveSongItems(
    private val items: List<Song>,
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val favoriteIds: Set<Int>,
    private val onFavoriteToggle: (Song) -> Unit,
    private val exclusiveSongs: MutableState<List<Song>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, otherwise this throws.
        val song = items[index]
        // Keyed on callback and song; the list is read from state at click time, so list changes
        // need no new lambda.
        val onClick = remember(onSongClick, song) {
            { onSongClick(song, exclusiveSongs.value) }
        }
        // Favorite status comes from the id set given at construction, e.g. id 7 in {3, 7} marks
        // the row favorite.
        val isFavorite = song.id in favoriteIds
        val onFavoriteClick = remember(onFavoriteToggle, song) { ExclusiveFavoriteToggleAction(onFavoriteToggle, song) }
        SongItem(
            song,
            onClick,
            isFavorite,
            onFavoriteClick
        )
    }
}
