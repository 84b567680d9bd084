/*
 * A generic outcome whose every field is nullable and defaults to null.
 */
package com.aldenor.app.models

data class MusicianSimpleResult(
    val success: Boolean? = null,
    val message: String? = null,
    val error: String? = null
)
