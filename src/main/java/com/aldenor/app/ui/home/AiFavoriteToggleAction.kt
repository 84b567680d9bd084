/*
 * Binds a song to a favorite toggle callback as a no-argument function.
 */
package com.aldenor.app.ui.home

import com.aldenor.app.models.Song

internal class AiFavoriteToggleAction(
    private val onFavoriteToggle: (Song) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        onFavoriteToggle(song)
    }
}
