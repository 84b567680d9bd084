/*
 * Reply with nullable success, error and message fields, none of which has a default.
 */
package com.aldenor.app.models

data class SendCodeResponse(
    val success: Boolean?,
    val error: String?,
    val message: String?
)
