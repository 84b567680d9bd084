/*
 * Wraps the single required email address that the code is sent to.
 */
package com.aldenor.app.models

data class SendCodeRequest(
    val email: String
)
