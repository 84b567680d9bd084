/*
 * Describes one song as a Gson-mapped record, with SerializedName mapping snake_case JSON keys
 * onto camelCase properties. Every field except id is nullable, so absent keys come through as
 * null.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

/**
 * id is a non-null Int, so a response missing it is left at 0 by Gson rather than rejected.
 */
data class MusicianSongDto(
    val id: Int,
    val title: String?,
    val artist: String?,
    val album: String?,
    @SerializedName("category_id") val categoryId: Int?,
    @SerializedName("category_name") val categoryName: String?,
    @SerializedName("cover_path") val coverPath: String?,
    val cover: String?,
    val duration: Int?,
    @SerializedName("play_count") val playCount: Int?,
    @SerializedName("coin_earned") val coinEarned: Int?,
    val status: String?,
    @SerializedName("request_reason") val requestReason: String?,
    @SerializedName("request_at") val requestAt: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("play_url") val playUrl: String?
)
