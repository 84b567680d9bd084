/*
 * Uploads a prebuilt multipart avatar part, returning the raw Retrofit response unchecked.
 */
package com.aldenor.app.ui

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.AvatarUploadResponse
import okhttp3.MultipartBody
import retrofit2.Response

suspend fun uploadAvatarCall(part: MultipartBody.Part): Response<AvatarUploadResponse> =
    ApiClient.api.uploadAvatar(part)
