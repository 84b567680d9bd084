/*
 * Wraps the top-level playSong function as a two-argument callback. It forwards the stored
 * controller and view model along with the chosen song and the optional song list, which is passed
 * on unchanged, even when null.
 */
package com.aldenor.app

import androidx.navigation.NavHostController
import com.aldenor.app.models.Song
import com.aldenor.app.ui.AppViewModel

class PlaySongCallback(
    private val navController: NavHostController,
    private val appViewModel: AppViewModel,
) : (Song, List<Song>?) -> Unit {
    override fun invoke(song: Song, songs: List<Song>?) {
        playSong(navController, appViewModel, song, songs)
    }
}
