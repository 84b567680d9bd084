/*
 * Runs one submission. It turns the picked song and screenshot into multipart parts, sends them
 * with the stage name and intro on the IO dispatcher, and reports the outcome through the form
 * states. On success it also triggers an auth check and a status reload, and clears both picks.
 */
package com.aldenor.app.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.MusicianStatusResponse
import com.aldenor.app.ui.AuthViewModel
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType

internal class SubmitFormCoroutine(
    private val ctx: Context,
    private val authViewModel: AuthViewModel,
    private val songUriState: MutableState<Uri?>,
    private val formErrState: MutableState<String?>,
    private val submittingState: MutableState<Boolean>,
    private val shotUriState: MutableState<Uri?>,
    private val stageName: String,
    private val txt: MediaType?,
    private val introState: MutableState<String>,
    private val formOkState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val loadErrState: MutableState<String?>,
    private val statusBodyState: MutableState<MusicianStatusResponse?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A read failure comes back as a failed Result, not as a throw. A missing or blank
            // exception message falls back to a fixed text, so a message of "" shows the fallback.
            val songPart = uriToAudioPart(ctx, songUriState.value!!).getOrElse { e ->
                formErrState.value = e.message?.takeIf { it.isNotBlank() } ?: "无法读取音频文件"
                // The early return skips the reset at the end of the method, so the submitting
                // flag has to be lowered here.
                submittingState.value = false
                return
            }
            val imgPart = uriToImagePart(ctx, shotUriState.value!!).getOrElse { e ->
                formErrState.value = e.message?.takeIf { it.isNotBlank() } ?: "无法读取截图"
                submittingState.value = false
                return
            }
            val resp =
                withContext(Dispatchers.IO) {
                    // The network call runs on Dispatchers.IO. The form states are written only
                    // after it returns to the calling context.
                    SubmitRequest(stageName, txt, songPart, imgPart, introState)(this)
                }
            val body = resp.body()
            // An HTTP success alone is not enough; the body must also report success. A 200 with a
            // null body or with success false goes to the error branch.
            if (resp.isSuccessful && body?.success == true) {
                formOkState.value = body.message ?: "申请已提交"
                authViewModel.checkAuth()
                // Reload the status in the screen's scope, not in this coroutine's own scope.
                refreshStatus(this.scope, authViewModel, loadingState, loadErrState, statusBodyState)
                // Clearing both picks means another submission needs freshly chosen files, because
                // the button's check rejects null Uris.
                songUriState.value = null
                shotUriState.value = null
            } else {
                formErrState.value = musicianApplySubmitError(resp)
            }
        } catch (e: SocketTimeoutException) {
            formErrState.value = "上传超时，请检查网络或换较小文件后重试"
        } catch (e: Exception) {
            formErrState.value = e.message ?: "网络错误"
        }
        // Reached after success, after a server error and after a caught exception alike.
        submittingState.value = false
    }
}
