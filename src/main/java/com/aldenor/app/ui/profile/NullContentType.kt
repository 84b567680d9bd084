package com.aldenor.app.ui.profile

import com.aldenor.app.models.MusicianSongDto

/** items 列表 contentType 选择器（一律 null）。 */
internal object NullContentType : (MusicianSongDto) -> Any? {
    /**
     * Null puts every song row under one shared content type.
     */
    override fun invoke(item: MusicianSongDto): Any? = null
}
