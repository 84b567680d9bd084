/*
 * Holds a playback URL and its storage label; either one may be null.
 */
package com.aldenor.app.models

data class PlayUrlResponse(
    val url: String?,
    val storage: String?
)
