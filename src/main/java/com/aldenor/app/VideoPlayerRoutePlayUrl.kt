/*
 * Requests a video's play URL, passing the possibly null id as the `videoId` argument.
 */
package com.aldenor.app

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.PlayUrlResponse
import retrofit2.Response

suspend fun videoPlayerRoutePlayUrl(videoId: Int?): Response<PlayUrlResponse> =
    ApiClient.api.playUrl(videoId = videoId)
