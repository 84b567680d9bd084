/*
 * Wraps the current user record, which may be null in the reply.
 */
package com.aldenor.app.models

data class MeResponse(
    val user: MeUser?,
)
