package com.aldenor.app.ui.home

import com.aldenor.app.models.Song

/**
 * Lambda: item content type by index
 */
class HotSongsContentType(
    private val contentType: (Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any {
    /**
     * Content type comes from the song at this position; index must be within items.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
