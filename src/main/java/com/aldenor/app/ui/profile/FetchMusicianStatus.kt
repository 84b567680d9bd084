package com.aldenor.app.ui.profile

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.MusicianStatusResponse
import retrofit2.Response

// region Fetch Musician Status Helper
internal suspend fun fetchMusicianStatus(): Response<MusicianStatusResponse> =
    ApiClient.api.musicianStatus()
// endregion
