/*
 * Function object that passes each requested seek position straight to the holder's seekTo.
 */
package com.aldenor.app.ui.mv

import com.aldenor.app.player.VideoPlayerHolder

internal class SeekHandler(private val holder: VideoPlayerHolder) : (Long) -> Unit {
    override fun invoke(position: Long) {
        holder.seekTo(position)
    }
}
