/*
 * Opens the player for the queue song after the current one. It returns without navigating if
 * nothing is playing, the queue holds fewer than two songs, or the current id is not in the queue.
 */
package com.aldenor.app

import androidx.navigation.NavHostController
import com.aldenor.app.models.Song
import com.aldenor.app.player.PlayerHolder
import com.aldenor.app.ui.AppViewModel

internal class NextSongNavigation(
    private val holder: PlayerHolder,
    private val appViewModel: AppViewModel,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        val song = holder.currentSong.value ?: return
        val currentId = song.id
        val queue = appViewModel.playerQueue.value
        if (queue.size <= 1) return
        // If ids repeat in the queue, the first song with a matching id is used.
        val index = queue.indexOfFirst { it.id == currentId }
        if (index < 0) return
        // Repeat mode 2 wraps around to the first song of the queue
        val nextSong = if (holder.repeatMode.value == 2) {
            // With three songs and the current one at index 2, index 3 does not exist, so queue[0]
            // is chosen.
            queue.getOrElse(index + 1) { queue[0] }
        } else {
            if (index + 1 >= queue.size) return
            queue[index + 1]
        }
        navigateToPlayer(navController, nextSong.id)
    }
}
