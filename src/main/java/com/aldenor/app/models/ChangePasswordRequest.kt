/*
 * Password-change request body whose fields serialize as new_password and confirm_password.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("new_password")
    val newPassword: String,
    @SerializedName("confirm_password")
    val confirmPassword: String
)
