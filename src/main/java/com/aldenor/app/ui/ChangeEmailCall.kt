/*
 * Submits the new email and verification code, both whitespace-trimmed, and returns the raw
 * Retrofit response.
 */
package com.aldenor.app.ui

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.ChangeEmailRequest
import com.aldenor.app.models.MePatchResponse
import retrofit2.Response

suspend fun changeEmailCall(newEmail: String, code: String): Response<MePatchResponse> =
    ApiClient.api.changeEmail(ChangeEmailRequest(newEmail.trim(), code.trim()))
