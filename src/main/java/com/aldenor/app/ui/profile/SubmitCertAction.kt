/*
 * Validates the certification form, then uploads the stage name, intro, audio file and screenshot
 * as one multipart request and reports the outcome through shared Compose state. The input checks
 * run at once, while the upload runs in the caller's scope. Both files are read into parts before
 * the network call, which runs on the IO dispatcher. On success it rechecks auth, reloads musician
 * status and clears both picked files.
 */
package com.aldenor.app.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.MusicianStatusResponse
import com.aldenor.app.ui.AuthViewModel
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// region Submit Cert Action
internal class SubmitCertAction(
    private val scope: CoroutineScope,
    private val formErr: MutableState<String?>,
    private val formOk: MutableState<String?>,
    private val stageName: MutableState<String>,
    private val songUri: MutableState<Uri?>,
    private val shotUri: MutableState<Uri?>,
    private val submitting: MutableState<Boolean>,
    private val ctx: Context,
    private val authViewModel: AuthViewModel,
    private val txt: MediaType,
    private val intro: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val loadErr: MutableState<String?>,
    private val statusBody: MutableState<MusicianStatusResponse?>,
) : () -> Unit {
    override fun invoke() {
        // Clears the messages from any earlier attempt so only this submission's result shows.
        formErr.value = null
        formOk.value = null
        val name = stageName.value.trim()
        if (name.isEmpty()) {
            formErr.value = "请填写艺名"
            return
        }
        if (songUri.value == null || shotUri.value == null) {
            formErr.value = "请选择认证歌曲与工程截图"
            return
        }
        // Stays true until the coroutine ends, and every exit path below resets it.
        submitting.value = true
        scope.launch {
            try {
                // Both URIs were checked as non-null before launch. If the file can't be read, the
                // error's message is shown, or a fallback when it is blank, and the coroutine
                // ends.
                val audioPart: MultipartBody.Part = uriToAudioPart(ctx, songUri.value!!).getOrElse { e ->
                    formErr.value = e.message?.takeIf { it.isNotBlank() } ?: "无法读取音频文件"
                    // Must be reset here because return@launch skips the final reset at the end of
                    // the block.
                    submitting.value = false
                    return@launch
                }
                val shotPart: MultipartBody.Part = uriToImagePart(ctx, shotUri.value!!).getOrElse { e ->
                    formErr.value = e.message?.takeIf { it.isNotBlank() } ?: "无法读取截图"
                    submitting.value = false
                    return@launch
                }
                val resp = withContext(Dispatchers.IO) {
                    val stageNameBody = name.toRequestBody(txt)
                    val introBody = intro.value.trim().toRequestBody(txt)
                    ApiClient.api.musicianApply(stageNameBody, introBody, audioPart, shotPart)
                }
                val b = resp.body()
                // Counts as success only for a 2xx response whose body is present and whose
                // success flag is true, so a null flag is treated as failure.
                if (resp.isSuccessful && b != null && b.success == true) {
                    formOk.value = b.message ?: "申请已提交"
                    authViewModel.checkAuth()
                    refreshStatus(scope, authViewModel, loading, loadErr, statusBody)
                    // The picks are cleared only on success, so a failed attempt keeps the chosen
                    // files for a retry.
                    songUri.value = null
                    shotUri.value = null
                } else {
                    formErr.value = musicianApplySubmitError(resp)
                }
            } catch (e: SocketTimeoutException) {
                formErr.value = "上传超时，请检查网络或换较小文件后重试"
            } catch (e: Exception) {
                formErr.value = e.message ?: "网络错误"
            }
            // Runs after a success, a rejected response or a caught exception, but not after the
            // early returns for unreadable files.
            submitting.value = false
        }
    }
}
// endregion
