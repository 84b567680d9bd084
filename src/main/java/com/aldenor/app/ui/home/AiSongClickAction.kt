/*
 * Binds a song to a click callback; each call passes the list currently held in the state.
 */
package com.aldenor.app.ui.home

import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song

internal class AiSongClickAction(
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val song: Song,
    private val aiSongs: MutableState<List<Song>>
) : () -> Unit {
    override fun invoke() {
        onSongClick(song, aiSongs.value)
    }
}
