/*
 * Binds one song to the open callback, so a click passes that song's id.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.models.MusicianSongDto

/** 单曲行点击时打开该歌曲的回调。 */
internal class SongOpenAction(
    private val onOpenSong: (Int) -> Unit,
    private val song: MusicianSongDto,
) : () -> Unit {
    override fun invoke() = onOpenSong(song.id)
}
