/*
 * Avatar upload reply, carrying an optional success flag, error text or new avatar URL.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class AvatarUploadResponse(
    val success: Boolean? = null,
    val error: String? = null,
    @SerializedName("avatarUrl")
    val avatarUrl: String? = null
)
