/*
 * The result of a song upload: a success flag, an error message, or the uploaded song.
 */
package com.aldenor.app.models

data class MusicianUploadSongResponse(
    val success: Boolean? = null,
    val error: String? = null,
    val song: MusicianSongDto? = null
)
