/*
 * A function object that forwards each call to the holder's togglePlayPause.
 */
package com.aldenor.app.ui.mv

import com.aldenor.app.player.VideoPlayerHolder

internal class TogglePlayPauseAction(
    private val holder: VideoPlayerHolder,
) : () -> Unit {
    override fun invoke() = holder.togglePlayPause()
}
