package com.aldenor.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.util.SongDownloadHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Enqueues the selected song for download and shows the result. When no error message comes
// back, the auth state is checked again after a short delay.
private fun runSongDownload(
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    context: Context,
    authViewModel: AuthViewModel
) {
    // With no song selected, nothing is enqueued and no toast is shown.
    val song = selectedSong.value ?: return
    scope.launch {
        // A null title is passed as an empty string.
        val created = SongDownloadHelper.enqueue(context, song.id, song.title ?: "")
        Toast.makeText(context, created ?: "\u5df2\u5f00\u59cb\u4e0b\u8f7d", Toast.LENGTH_SHORT).show()
        if (created == null) {
            // This suspends only the launched coroutine for 2.5 seconds, so the caller returns at
            // once.
            delay(2500)
            authViewModel.checkAuth()
        }
    }
}
