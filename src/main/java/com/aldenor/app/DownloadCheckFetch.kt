/*
 * Asks the API whether a given video may be downloaded, sending the fixed kind "video" together
 * with that video's id.
 */
package com.aldenor.app

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.DownloadCheckResponse
import com.aldenor.app.models.Video
import retrofit2.Response

internal class DownloadCheckFetch(private val v: Video) {
    // Yields null when the request throws.
    suspend fun check(): Response<DownloadCheckResponse>? =
        runCatching { ApiClient.api.downloadCheck("video", v.id) }.getOrNull()
}
