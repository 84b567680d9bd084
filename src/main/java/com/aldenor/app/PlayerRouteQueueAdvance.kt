/*
 * Reads the queue snapshot at call time and finds the current song by id. When a successor exists,
 * it restores the mini player and then hands the next id to the navigation callback.
 */
package com.aldenor.app

import androidx.compose.runtime.State
import com.aldenor.app.models.Song
import com.aldenor.app.player.PlayerHolder
import com.aldenor.app.ui.AppViewModel

/** 切到队列中的下一首；列表循环时末尾回到第一首。 */
internal class PlayerRouteQueueAdvance(
    private val songId: Int?,
    private val playerHolder: PlayerHolder,
    private val appViewModel: AppViewModel,
    private val onNavigateToSong: (Int) -> Unit,
    private val queue: State<List<Song>>,
) : () -> Unit {
    override fun invoke() {
        val id = songId ?: return
        val q = queue.value
        // With zero or one song there is nothing to advance to, even under list repeat.
        if (q.size <= 1) {
            return
        }
        val idx = q.indexOfFirst { it.id == id }
        // A current song that is absent from the queue makes this a no-op.
        if (idx < 0) {
            return
        }
        val next =
            // 2：列表循环
            if (playerHolder.repeatMode.value == 2) {
                // Example: a queue of 3 at index 2 wraps to `q[0]`; at index 0 it moves to `q[1]`.
                if (idx + 1 < q.size) q[idx + 1] else q[0]
            } else {
                if (idx + 1 >= q.size) {
                    return
                }
                q[idx + 1]
            }
        // 先恢复小窗播放器，再跳转到下一首。
        appViewModel.restoreMiniPlayerAfterPlay()
        onNavigateToSong(next.id)
    }
}
