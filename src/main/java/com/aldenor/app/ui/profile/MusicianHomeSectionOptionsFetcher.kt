/*
 * Fetches home section options via the shared API client; callers must check the raw Retrofit
 * response.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.MusicianHomeSectionOptionsResponse
import retrofit2.Response

suspend fun fetchMusicianHomeSectionOptions(): Response<MusicianHomeSectionOptionsResponse> =
    ApiClient.api.musicianHomeSectionOptions()
