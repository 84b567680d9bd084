/*
 * Composes the song row at a given index and gives it a click action that opens that song.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.aldenor.app.models.MusicianSongDto

/**
 * LazyColumn items() itemContent：歌曲行，点击时打开该歌曲。
 */
internal class SongRowItem(
    private val items: List<MusicianSongDto>,
    private val onOpenSong: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        val song = items[index]
        // Keyed on the callback and the song, so the action object is rebuilt only when either of
        // them changes.
        val onOpen = remember(onOpenSong, song) { SongOpenAction(onOpenSong, song) }
        MusicianSongRow(song, onOpen)
    }
}
