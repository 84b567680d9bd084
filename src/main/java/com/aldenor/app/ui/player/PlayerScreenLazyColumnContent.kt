/*
 * Emits one keyed lazy-list row per library song, each wired to play that song or toggle its
 * favorite.
 */
package com.aldenor.app.ui.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SongItem

/** 将库歌曲列表写入 [LazyListScope]。 */
internal class PlayerScreenLazyColumnContent(
    private val libSongsState: MutableState<List<Song>>,
    private val onPlaySongFromLibrary: (Song, List<Song>) -> Unit,
    private val favoriteIds: Set<Int>,
    private val onFavoriteToggle: (Song) -> Unit,
    private val showLibrarySheet: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Count, keys and rows all index this one snapshot, so they agree on the same list during
        // this invocation.
        val libSongs = libSongsState.value
        // Two songs giving equal PlayerScreenSongIdKey values make the lazy list throw at runtime.
        scope.items(
            count = libSongs.size,
            key = { index -> PlayerScreenSongIdKey(libSongs[index]) },
            contentType = { null },
        ) { index ->
            val song = libSongs[index]
            // Remembered on the play callback and song so recomposition reuses the handler;
            // libSongsState and showLibrarySheet are captured but are not remember keys.
            val onPlay =
                remember(onPlaySongFromLibrary, song) {
                    PlayerScreenLibrarySongClick(
                        onPlaySongFromLibrary,
                        song,
                        libSongsState,
                        showLibrarySheet,
                    )
                }
            // The favorite flag is looked up in favoriteIds by song id; the toggle lambda is
            // remembered on the callback and song.
            SongItem(
                song = song,
                onClick = onPlay,
                isFavorited = favoriteIds.contains(song.id),
                onFavoriteClick = remember(onFavoriteToggle, song) { { onFavoriteToggle(song) } },
                showFavorite = true,
            )
        }
    }
}
