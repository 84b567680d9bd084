/*
 * One robot chat message. id defaults to 0, and createdAt reads the created_at key.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class RobotChatMessageDto(
    val id: Int? = 0,
    val role: String?,
    val content: String?,
    @SerializedName("created_at")
    val createdAt: String? = null
)
