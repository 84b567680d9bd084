package com.aldenor.app.ui.profile

import com.aldenor.app.models.MusicianSongDto

/** items 列表 key 适配：按下标取出歌曲后转发给 key 选择器。 */
internal class ItemKeyWrapper(
    private val key: (MusicianSongDto) -> Any,
    private val items: List<MusicianSongDto>,
) : (Int) -> Any {
    /**
     * Index must be within items; key comes from that song.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
