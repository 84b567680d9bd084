/*
 * Row key: the song's local content URI, or "id:" followed by its id when the URI is null.
 */
package com.aldenor.app.ui.local

import com.aldenor.app.models.Song

internal object SongUriKey : (Song) -> Any {
    override fun invoke(song: Song): Any = song.localContentUri ?: "id:${song.id}"
}
