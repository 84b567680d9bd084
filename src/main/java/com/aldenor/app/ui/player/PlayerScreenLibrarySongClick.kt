/*
 * Plays the clicked library song with the library's song list, then closes the library sheet.
 */
package com.aldenor.app.ui.player

import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song

internal class PlayerScreenLibrarySongClick(
    private val onPlaySongFromLibrary: (Song, List<Song>) -> Unit,
    private val song: Song,
    private val libSongs: MutableState<List<Song>>,
    private val showLibrarySheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // libSongs is read at click time, so the list passed is the current one rather than the
        // one at construction.
        onPlaySongFromLibrary(song, libSongs.value)
        showLibrarySheet.value = false
    }
}
