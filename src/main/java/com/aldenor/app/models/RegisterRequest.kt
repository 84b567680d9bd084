/*
 * Registration request body. Only nickname is optional, and verificationCode and confirmPassword
 * use snake_case JSON keys.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val username: String,
    val nickname: String? = null,
    val email: String,
    @SerializedName("verification_code")
    val verificationCode: String,
    val password: String,
    @SerializedName("confirm_password")
    val confirmPassword: String
)
