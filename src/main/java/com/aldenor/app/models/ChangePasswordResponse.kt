/*
 * Password-change reply with an optional success flag, error text and message.
 */
package com.aldenor.app.models

data class ChangePasswordResponse(
    val success: Boolean? = null,
    val error: String? = null,
    val message: String? = null
)
