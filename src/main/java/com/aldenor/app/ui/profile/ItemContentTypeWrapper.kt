/*
 * Adapts a per-song content-type selector to the index-based form LazyListScope.items expects,
 * looking up songs by position.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.models.MusicianSongDto

/** items 列表 contentType 适配：按下标取出歌曲后转发给 contentType 选择器。 */
internal class ItemContentTypeWrapper(
    private val contentType: (MusicianSongDto) -> Any?,
    private val items: List<MusicianSongDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
