/*
 * Holds an optional chat message list and the ai_available flag read from JSON.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class RobotChatResponse(
    val list: List<RobotChatMessageDto>? = null,
    @SerializedName("ai_available") val aiAvailable: Boolean? = null,
)
