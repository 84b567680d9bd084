/*
 * Checks the application form on the calling thread, then hands the upload to a
 * SubmitFormCoroutine launched in the given scope. The check stops at the first problem and writes
 * one message to the form error state. The submitting flag is raised only when every check passes,
 * and the coroutine is left to lower it.
 */
package com.aldenor.app.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.MusicianStatusResponse
import com.aldenor.app.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType

internal class SubmitButtonAction(
    private val scope: CoroutineScope,
    private val formErrState: MutableState<String?>,
    private val formOkState: MutableState<String?>,
    private val stageNameState: MutableState<String>,
    private val songUriState: MutableState<Uri?>,
    private val shotUriState: MutableState<Uri?>,
    private val submittingState: MutableState<Boolean>,
    private val ctx: Context,
    private val authViewModel: AuthViewModel,
    private val txt: MediaType?,
    private val introState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val loadErrState: MutableState<String?>,
    private val statusBodyState: MutableState<MusicianStatusResponse?>,
) : () -> Unit {
    override fun invoke() {
        // Both messages are cleared first, so a message from an earlier attempt never stays next
        // to the new outcome.
        formErrState.value = null
        formOkState.value = null
        // Whitespace-only input counts as empty: "  " trims to "" and fails here. The trimmed
        // value is passed on instead of the state, so edits made during the upload don't change
        // the request.
        val stageName = stageNameState.value.trim()
        if (stageName.isEmpty()) {
            formErrState.value = "请填写艺名"
            return
        }
        val song = songUriState.value
        val shot = shotUriState.value
        // Song and screenshot are checked together, so a missing song, a missing screenshot or
        // both give the same single message.
        if (song == null || shot == null) {
            formErrState.value = "请选择认证歌曲与工程截图"
            return
        }
        // Set before launching. SubmitFormCoroutine clears it when it finishes, whether the upload
        // succeeds or fails.
        submittingState.value = true
        scope.launch(
            block = SubmitFormCoroutine(
                ctx,
                authViewModel,
                songUriState,
                formErrState,
                submittingState,
                shotUriState,
                stageName,
                txt,
                introState,
                formOkState,
                scope,
                loadingState,
                loadErrState,
                statusBodyState,
            )
        )
    }
}
