/*
 * Click handler that starts playback of one fixed song within a fixed queue, both captured when
 * the handler is built.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.models.Song

/** 播放按钮点击。 */
internal class PlaySongClick(
    private val onPlay: (Song, List<Song>) -> Unit,
    private val playable: Song,
    private val queue: List<Song>,
) : () -> Unit {
    override fun invoke() {
        onPlay(playable, queue)
    }
}
