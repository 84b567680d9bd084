/*
 * Submits a takedown request for the currently selected musician song when confirm is clicked. It
 * sets actionBusy, calls the API on the IO dispatcher, and then updates the dialog, toast and
 * song-list state back in the scope's context. Success, an API failure and a caught exception all
 * end by clearing actionBusy.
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

/** 下架确认。 */
internal class ConfirmTakedownClick(
    private val scope: CoroutineScope,
    private val actionBusy: MutableState<Boolean>,
    private val song: MutableState<MusicianSongDto?>,
    private val reasonDraft: MutableState<String>,
    private val showTakedown: MutableState<Boolean>,
    private val toast: MutableState<String?>,
    private val allSongs: MutableState<List<MusicianSongDto>>,
    private val musicianSongId: Int,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the flag is already true when the click returns.
        actionBusy.value = true
        scope.launch {
            try {
                // withContext returns to the scope's own context, so the state writes below run
                // there and not on IO.
                val r = withContext(Dispatchers.IO) {
                    ApiClient.api.musicianRequestTakedown(
                        song.value!!.id,
                        MusicianActionReasonBody(reasonDraft.value.trim()),
                    )
                }
                // Needs both HTTP success and body success == true. A 200 response with a null
                // body, or with success false, takes the else branch.
                if (r.isSuccessful && r.body()?.success == true) {
                    showTakedown.value = false
                    toast.value = "已提交下架申请"
                    // Called only after success, with the shared list, id, selection and error
                    // states.
                    loadMusicianSongs(allSongs, musicianSongId, song, error)
                } else {
                    // The server's error text is shown as-is if present; a missing body or error
                    // falls back to the generic failure text.
                    toast.value = r.body()?.error ?: "提交失败"
                }
            } catch (e: Exception) {
                // Any exception inside the try, including one from the reload call, is shown as
                // its message.
                toast.value = e.message ?: "网络错误"
            }
            actionBusy.value = false
        }
    }
}
