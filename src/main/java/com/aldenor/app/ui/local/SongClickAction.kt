/*
 * Holds one song and the list it came from, and passes both to onSongClick when invoked.
 */
package com.aldenor.app.ui.local

import com.aldenor.app.models.Song

internal class SongClickAction(
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val song: Song,
    private val displayTracks: List<Song>,
) : () -> Unit {
    override fun invoke() {
        onSongClick(song, displayTracks)
    }
}
