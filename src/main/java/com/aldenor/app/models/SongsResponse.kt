/*
 * Wraps a JSON songs array of Song entries; the list is nullable.
 */
package com.aldenor.app.models

data class SongsResponse(
    val songs: List<Song>?
)
