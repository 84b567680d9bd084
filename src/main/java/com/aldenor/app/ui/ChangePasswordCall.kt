/*
 * Submits a password change and returns the raw Retrofit response; unlike the email call, neither
 * password is trimmed or compared here.
 */
package com.aldenor.app.ui

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.ChangePasswordRequest
import com.aldenor.app.models.ChangePasswordResponse
import retrofit2.Response

suspend fun changePasswordCall(newPassword: String, confirmPassword: String): Response<ChangePasswordResponse> =
    ApiClient.api.changePassword(
        ChangePasswordRequest(
            newPassword = newPassword,
            confirmPassword = confirmPassword,
        ),
    )
