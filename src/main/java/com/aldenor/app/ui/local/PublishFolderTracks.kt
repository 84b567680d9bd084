package com.aldenor.app.ui.local

import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song

// Publishes the songs found in the saved folders.
internal suspend fun publishFolderTracks(
    list: List<Song>,
    folderTracks: MutableState<List<Song>>,
) {
    // Replaces the whole list rather than merging, so an empty scan clears it.
    folderTracks.value = list
}
