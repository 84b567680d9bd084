/*
 * Submits a delete request for the selected musician song with the trimmed reason, then updates
 * shared Compose state. The busy flag is set before the call and cleared after any outcome. The
 * request runs on the IO dispatcher inside the given scope. Success closes the delete dialog,
 * shows a toast and reloads the song list; failure shows the server error or a fallback.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState
import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.MusicianActionReasonBody
import com.aldenor.app.models.MusicianSongDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements () -> Unit so an instance can be passed directly as a click callback.
 */
internal class DeleteRequestClick(
    private val scope: CoroutineScope,
    private val actionBusy: MutableState<Boolean>,
    private val song: MutableState<MusicianSongDto?>,
    private val reasonDraft: MutableState<String>,
    private val showDelete: MutableState<Boolean>,
    private val toast: MutableState<String?>,
    private val allSongs: MutableState<List<MusicianSongDto>>,
    private val musicianSongId: Int,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set synchronously, before the coroutine starts, so the busy state applies at once.
        actionBusy.value = true
        scope.launch {
            try {
                // Requires song.value to be non-null; a null song throws inside the try and ends
                // in the catch toast.
                val r = withContext(Dispatchers.IO) {
                    ApiClient.api.musicianRequestDelete(
                        song.value!!.id,
                        MusicianActionReasonBody(reasonDraft.value.trim()),
                    )
                }
                val b = r.body()
                // Needs both a successful HTTP status and a body success flag of true; a missing
                // body counts as failure.
                if (r.isSuccessful && b?.success == true) {
                    showDelete.value = false
                    toast.value = "已提交删除申请"
                    loadMusicianSongs(allSongs, musicianSongId, song, error)
                } else {
                    toast.value = b?.error ?: "提交失败"
                }
            } catch (e: Exception) {
                toast.value = e.message ?: "网络错误"
            }
            // Reached after success, a failed response or a caught exception, so the busy flag is
            // cleared in each case.
            actionBusy.value = false
        }
    }
}
