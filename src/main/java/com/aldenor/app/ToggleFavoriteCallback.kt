/*
 * Forwards a song to AppViewModel.toggleFavorite, so it can be used wherever a (Song) -> Unit is
 * expected.
 */
package com.aldenor.app

import com.aldenor.app.models.Song
import com.aldenor.app.ui.AppViewModel

class ToggleFavoriteCallback(
    private val appViewModel: AppViewModel,
) : (Song) -> Unit {
    override fun invoke(song: Song) {
        appViewModel.toggleFavorite(song)
    }
}
