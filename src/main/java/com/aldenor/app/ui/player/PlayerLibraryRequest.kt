/*
 * Suspends on the library endpoint, passing the state's current category id, which may be null,
 * and the literal "app".
 */
package com.aldenor.app.ui.player

import androidx.compose.runtime.MutableState

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.LibraryResponse

import retrofit2.Response

internal suspend fun fetchLibrary(libCategoryId: MutableState<Int?>): Response<LibraryResponse> {
    return ApiClient.api.library(libCategoryId.value, "app")
}
