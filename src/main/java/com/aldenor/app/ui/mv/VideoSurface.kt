package com.aldenor.app.ui.mv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * media3 PlayerView for the shared player; its own controller is shown only in fullscreen, where
 * the screen's play and seek controls are not.
 */
@Composable
fun VideoSurface(exo: ExoPlayer, modifier: Modifier, fullscreen: Boolean) {
    AndroidView(
        factory = { ctx -> PlayerView(ctx).apply { player = exo; useController = fullscreen } },
        update = { view ->
            view.player = exo
            view.useController = fullscreen
        },
        modifier = modifier
    )
}
