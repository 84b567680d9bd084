/*
 * Wraps a nullable song list with the total coins earned and the coin's display name.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class MusicianSongsListResponse(
    val songs: List<MusicianSongDto>?,
    @SerializedName("total_coin_earned") val totalCoinEarned: Int?,
    @SerializedName("coin_name") val coinName: String?
)
