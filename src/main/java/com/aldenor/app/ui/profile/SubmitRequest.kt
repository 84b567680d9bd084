/*
 * Builds the musician application call. The stage name and the trimmed intro become text bodies
 * with the given media type, and the two prepared file parts are passed unchanged.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState
import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.MusicianSimpleResult
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

internal class SubmitRequest(
    private val stageName: String,
    private val txt: MediaType?,
    private val songPart: MultipartBody.Part,
    private val imgPart: MultipartBody.Part,
    private val introState: MutableState<String>,
) : suspend (CoroutineScope) -> Response<MusicianSimpleResult> {
    /**
     * The intro is read from state when the request is built, not when the button was pressed. The
     * stage name arrives already trimmed.
     */
    override suspend fun invoke(scope: CoroutineScope): Response<MusicianSimpleResult> =
        ApiClient.api.musicianApply(
            stageName.toRequestBody(txt),
            introState.value.trim().toRequestBody(txt),
            songPart,
            imgPart,
        )
}
