/*
 * Turns picked audio URIs into songs with SafAudioScanner and merges them into the session's
 * picked list.
 */
package com.aldenor.app.ui.local

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song
import com.aldenor.app.util.SafAudioScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openMultiAudiosScan(
    ctx: Context,
    uris: List<Uri>,
    sessionPicked: MutableState<List<Song>>,
) {
    val list = SafAudioScanner.songsFromUris(ctx, uris)
    // The merge writes Compose state, so it runs on the main dispatcher.
    withContext(Dispatchers.Main) { openMultiAudiosMerge(list, sessionPicked) }
}
