/*
 * Wraps the one required, non-null content string that is sent.
 */
package com.aldenor.app.models

data class RobotSendRequest(
    val content: String,
)
