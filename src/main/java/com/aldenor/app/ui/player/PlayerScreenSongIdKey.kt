/*
 * Returns a song's id, so it can serve as a key selector.
 */
package com.aldenor.app.ui.player

import com.aldenor.app.models.Song

internal object PlayerScreenSongIdKey : (Song) -> Int {
    override fun invoke(song: Song): Int = song.id
}
