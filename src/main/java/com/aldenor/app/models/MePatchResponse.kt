/*
 * Update reply holding a success flag, an error message and the updated user.
 */
package com.aldenor.app.models

data class MePatchResponse(
    val success: Boolean? = null,
    val error: String? = null,
    val user: MeUser? = null,
)
