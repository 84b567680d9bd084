/*
 * Uses each song's id as its lazy-list key, so ids must be unique.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.models.MusicianSongDto

/** items 列表 key 选择器。 */
internal object SongIdSelector : (MusicianSongDto) -> Int {
    override fun invoke(item: MusicianSongDto): Int = item.id
}
