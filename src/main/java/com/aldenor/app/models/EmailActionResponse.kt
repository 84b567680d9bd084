/*
 * Result of an email action, made of a success flag, a message and an error text.
 */
package com.aldenor.app.models

data class EmailActionResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val error: String? = null
)
