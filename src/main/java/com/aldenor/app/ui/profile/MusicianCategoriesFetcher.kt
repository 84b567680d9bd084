/*
 * Fetches musician categories via the shared API client, returning the raw Retrofit response
 * unchecked.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.MusicianCategoriesResponse
import retrofit2.Response

suspend fun fetchMusicianCategories(): Response<MusicianCategoriesResponse> = ApiClient.api.musicianCategories()
