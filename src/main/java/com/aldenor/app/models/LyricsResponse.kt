package com.aldenor.app.models

/**
 * Lyrics text plus a flag saying whether the lyrics are synced.
 */
data class LyricsResponse(
    val lyrics: String?,
    val synced: Boolean?
)
