/*
 * Adds one clickable text row per queued song to a lazy list and marks the current song with an
 * arrow and the primary colour. Tapping any other row reports its id through onPickFromQueue and
 * closes the playlist sheet. Tapping the current row does nothing.
 */
package com.aldenor.app.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.aldenor.app.models.Song

internal class PlayerScreenQueueItems(
    private val queueSongs: List<Song>,
    private val currentSongId: Int,
    private val onPickFromQueue: (Int) -> Unit,
    private val showPlaylistSheet: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are keyed by song id, so ids must be unique within the queue, because the lazy list
        // throws on duplicate keys.
        lazyColumn.items(queueSongs.size, key = { i -> queueSongs[i].id }) { idx ->
            val song = queueSongs[idx]
            val isCurrent = song.id == currentSongId
            // Example: the current song titled "Intro" by "Band" reads "▶ Intro · Band". A null
            // title becomes empty, and a blank artist drops the separator.
            val line = buildString {
                if (isCurrent) append("▶ ")
                append(song.title ?: "")
                song.artist?.takeIf { it.isNotBlank() }?.let { append(" · "); append(it) }
            }
            // The click lambda is remembered per row and rebuilt when the song, the current id or
            // the callback changes, so it never compares against a stale current id.
            val queueRowClick = remember(song, currentSongId, onPickFromQueue) {
                {
                    if (song.id != currentSongId) {
                        onPickFromQueue(song.id)
                        showPlaylistSheet.value = false
                    }
                }
            }
            Text(
                text = line,
                style = MaterialTheme.typography.bodyMedium,
                color = if (isCurrent) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = queueRowClick)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
