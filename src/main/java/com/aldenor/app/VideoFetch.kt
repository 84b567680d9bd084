/*
 * Loads one video by id from the API and returns the raw response.
 */
package com.aldenor.app

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.Video
import retrofit2.Response

internal class VideoFetch(private val id: Int) {
    suspend fun fetch(): Response<Video> = ApiClient.api.video(id)
}
