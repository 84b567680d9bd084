/*
 * Carries only a nullable success flag, which defaults to null when absent.
 */
package com.aldenor.app.models

data class RobotMarkReadResponse(
    val success: Boolean? = null,
)
