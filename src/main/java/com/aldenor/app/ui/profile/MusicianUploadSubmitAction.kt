/*
 * Submits the musician upload form. It first checks the required fields synchronously, then,
 * inside the coroutine, reads the audio and cover bytes on the IO dispatcher and builds multipart
 * parts from them. These are sent together with text fields through
 * ApiClient.api.musicianUploadSong. The Compose states are shared with the form: the two message
 * states are cleared on each click, and submittingState is set true just before launch and reset
 * on each exit path of the coroutine.
 */
package com.aldenor.app.ui.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.aldenor.app.api.ApiClient

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okio.buffer
import okio.source

/**
 * Click handler for the upload form. It validates the title, audio, cover and category on the
 * caller's thread, then does the reading and uploading inside scope.
 */
class MusicianUploadSubmitAction(
    private val scope: CoroutineScope,
    private val errState: MutableState<String?>,
    private val okState: MutableState<String?>,
    private val titleState: MutableState<String>,
    private val audioUriState: MutableState<Uri?>,
    private val submittingState: MutableState<Boolean>,
    private val ctx: Context,
    private val onUploaded: () -> Unit,
    private val onBack: () -> Unit,
    private val coverUriState: MutableState<Uri?>,
    private val txt: MediaType?,
    private val artistState: MutableState<String>,
    private val albumState: MutableState<String>,
    private val selectedCategoryIdState: MutableState<Int?>,
    private val homeSectionState: MutableState<String>,
    private val lyricsState: MutableState<String>
) : () -> Unit {
    /**
     * The checks run in a fixed order and stop at the first failure, so only one message shows.
     * For example, an empty title with no audio reports only the title.
     */
    override fun invoke() {
        errState.value = null
        okState.value = null
        // The trimmed title is what gets uploaded, so a title of only spaces counts as empty.
        val title = titleState.value.trim()
        if (title.isEmpty()) { errState.value = "请填写标题"; return }
        val audioUri = audioUriState.value ?: run { errState.value = "请选择音频"; return }
        if (coverUriState.value == null) { errState.value = "请选择封面"; return }
        val catId = selectedCategoryIdState.value ?: run { errState.value = "请选择分类"; return }
        // This is set only after every check passes, so a failed check never leaves the form
        // marked as submitting.
        submittingState.value = true
        scope.launch {
            try {
                val resolver = ctx.contentResolver
                // A null here means openInputStream gave no stream; the fallback below reports it
                // and ends the coroutine.
                val bytes = withContext(Dispatchers.IO) {
                    // At most one byte over the limit is read, so an oversized file never fills memory.
                    resolver.openInputStream(audioUri)?.source()?.buffer()?.use {
                        // If the file is shorter than this, request returns false and the buffer
                        // holds the whole file. A 30 MB file yields 26,214,401 bytes, which the
                        // size check rejects.
                        it.request(25L * 1024 * 1024 + 1)
                        it.buffer.readByteArray()
                    }
                } ?: run {
                    errState.value = "无法读取音频"
                    submittingState.value = false
                    return@launch
                }
                // Limit is 25 * 1024 * 1024 = 26,214,400 bytes.
                if (bytes.size > 25 * 1024 * 1024) {
                    errState.value = "音频不能超过 25MB"
                    submittingState.value = false
                    return@launch
                }
                // The extension comes from substring matches: "audio/x-wav" gives wav, while
                // "audio/ogg" gets the mp3 name but keeps its own media type.
                val mime = resolver.getType(audioUri) ?: "audio/mpeg"
                val audioExt = when {
                    mime.contains("wav", true) -> "wav"
                    mime.contains("flac", true) -> "flac"
                    else -> "mp3"
                }
                val audioPart = MultipartBody.Part.createFormData(
                    "audio",
                    "upload.$audioExt",
                    bytes.toRequestBody(mime.toMediaTypeOrNull())
                )
                // Cover art is required; an unreadable or oversized cover stops the upload
                var coverPart: MultipartBody.Part? = null
                // Unlike the audio, the whole cover is read into memory before its size is
                // checked.
                coverUriState.value?.let { u ->
                    val cb = withContext(Dispatchers.IO) { resolver.openInputStream(u)?.use { it.readBytes() } }
                    // A cover over 8,388,608 bytes, or an unreadable one, ends the upload with an
                    // error.
                    if (cb != null && cb.size <= 8 * 1024 * 1024) {
                        val cmime = resolver.getType(u) ?: "image/jpeg"
                        // For example, "image/png" gives png, "image/webp" gives webp, and any
                        // other type gives jpg.
                        val cext = if (cmime.contains("png", true)) "png" else if (cmime.contains("webp", true)) "webp" else "jpg"
                        coverPart = MultipartBody.Part.createFormData("cover", "cover.$cext", cb.toRequestBody(cmime.toMediaTypeOrNull()))
                    }
                }
                // A null part covers both a cover that could not be read and one that is too
                // large, so both show the same message.
                val cover = coverPart ?: run { errState.value = "无法读取封面"; submittingState.value = false; return@launch }
                // This runs on the scope's own dispatcher, not IO; its result is sent as decimal
                // text.
                val durMin = audioDurationMinutes(ctx,audioUri)
                // Artist, album and lyrics are trimmed, but the home section is sent unchanged.
                // The argument order must match the API method's parameters.
                val r = withContext(Dispatchers.IO) {
                    val t = title.toRequestBody(txt)
                    val ar = artistState.value.trim().toRequestBody(txt)
                    val al = albumState.value.trim().toRequestBody(txt)
                    val catPart = catId.toString().toRequestBody(txt)
                    val section = homeSectionState.value.toRequestBody(txt)
                    val lyr = lyricsState.value.trim().toRequestBody(txt)
                    val dm = durMin.toString().toRequestBody(txt)
                    ApiClient.api.musicianUploadSong(t, ar, al, audioPart, cover, catPart, section, lyr, dm)
                }
                // Success needs both an HTTP success code and a body flag of true; onUploaded runs
                // before onBack.
                if (r.isSuccessful && r.body()?.success == true) {
                    okState.value = "上传成功，等待审核"
                    onUploaded()
                    onBack()
                } else {
                    // The server's error text is preferred when the body carries one.
                    errState.value = r.body()?.error ?: "上传失败"
                }
            } catch (e: Exception) {
                // Any exception from reading, the duration lookup or the network lands here; the
                // flag is still reset below.
                errState.value = e.message ?: "网络错误"
            }
            submittingState.value = false
        }
    }

}
