/*
 * Menu action that closes the extra menu, calls LocalMusicExtraStore.clearTreeUris with the
 * context, and empties the folder track list.
 */
package com.aldenor.app.ui.local

import android.content.Context
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song
import com.aldenor.app.util.LocalMusicExtraStore

internal class ClearSafSelection(
    private val ctx: Context,
    private val extraMenuOpen: MutableState<Boolean>,
    private val folderTracks: MutableState<List<Song>>,
) : () -> Unit {
    override fun invoke() {
        extraMenuOpen.value = false
        LocalMusicExtraStore.clearTreeUris(ctx)
        // Emptying the list here drops the folder tracks from the UI without a rescan.
        folderTracks.value = emptyList()
    }
}
