/*
 * Reports a nullable success flag and an updated count, both defaulting to null.
 */
package com.aldenor.app.models

data class RobotReadAllResponse(
    val success: Boolean? = null,
    val updated: Int? = null,
)
