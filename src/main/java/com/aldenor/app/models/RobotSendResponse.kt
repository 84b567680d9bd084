/*
 * Sending result with a success flag or error text, the ai_available flag, and optional user and
 * bot messages.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class RobotSendResponse(
    val success: Boolean? = null,
    val error: String? = null,
    @SerializedName("ai_available") val aiAvailable: Boolean? = null,
    @SerializedName("user_msg") val userMsg: RobotChatMessageDto? = null,
    @SerializedName("bot_msg") val botMsg: RobotChatMessageDto? = null,
)
