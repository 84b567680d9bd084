/*
 * Wraps an activity-result launcher as a no-argument action that opens a picker limited to audio
 * files.
 */
package com.aldenor.app.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

// region Pick Song Action
internal class PickSongAction(
    private val pickSong: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() = pickSong.launch("audio/*")
}
// endregion
