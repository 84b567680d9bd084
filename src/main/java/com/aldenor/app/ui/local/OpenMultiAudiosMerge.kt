package com.aldenor.app.ui.local

import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song

internal suspend fun openMultiAudiosMerge(
    songs: List<Song>,
    sessionPicked: MutableState<List<Song>>,
) {
    val merged =
        (sessionPicked.value + songs).distinctBy { it.localContentUri }
    sessionPicked.value = merged
}
