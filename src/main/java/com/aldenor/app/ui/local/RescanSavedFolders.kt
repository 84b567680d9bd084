package com.aldenor.app.ui.local

import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song

// Publishes the songs found in the saved folders.
internal suspend fun rescanSavedFolders(
    list: List<Song>,
    safFromTrees: MutableState<List<Song>>,
) {
    // Replaces the whole list rather than merging, so an empty scan clears it.
    safFromTrees.value = list
}
