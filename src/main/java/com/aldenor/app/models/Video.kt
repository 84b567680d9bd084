/*
 * Holds one video parsed by Gson, using the same snake_case keys as Song for cover path, counts
 * and coin price; only id is non-null.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class Video(
    val id: Int,
    val title: String?,
    val artist: String?,
    val cover: String?,
    @SerializedName("cover_path")
    val coverPath: String?,
    @SerializedName("play_count")
    val playCount: Int? = 0,
    @SerializedName("download_count")
    val downloadCount: Int? = 0,
    val category: Category? = null,
    @SerializedName("download_coin_price")
    val downloadCoinPrice: Int? = 0
)
