/*
 * Login result made of a success flag, an error, the user info, and a token with its type.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only the two token fields default to null.
 */
data class LoginResponse(
    val success: Boolean?,
    val error: String?,
    val user: UserInfo?,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null
)
