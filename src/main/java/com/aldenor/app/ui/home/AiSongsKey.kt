package com.aldenor.app.ui.home

import com.aldenor.app.models.Song

/**
 * Lambda: item key by index
 */
class AiSongsKey(
    private val key: (Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any {
    /**
     * Looks up the key of the song at this position; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
