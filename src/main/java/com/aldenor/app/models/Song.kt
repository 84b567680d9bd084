/*
 * Holds one song parsed from JSON by Gson, with SerializedName mapping snake_case keys such as
 * play_count onto camelCase properties; every field except id is nullable.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

/**
 * Gson can build this without calling the constructor, so the Kotlin defaults may be skipped and
 * absent keys left null; unannotated fields use their own names as keys.
 */
data class Song(
    val id: Int,
    val title: String?,
    val artist: String?,
    val album: String?,
    @SerializedName("isShared")
    val isShared: Boolean? = false,
    @SerializedName("isMusician")
    val isMusician: Boolean? = false,
    val cover: String?,
    @SerializedName("cover_path")
    val coverPath: String?,
    @SerializedName("file_basename")
    val fileBasename: String?,
    val duration: Int? = 0,
    @SerializedName("play_count")
    val playCount: Int? = 0,
    @SerializedName("download_count")
    val downloadCount: Int? = 0,
    @SerializedName("created_at")
    val createdAt: String?,
    val category: Category? = null,
    val lyrics: String? = null,
    @SerializedName("lyrics_synced")
    val lyricsSynced: Boolean? = false,
    @SerializedName("download_coin_price")
    val downloadCoinPrice: Int? = 0,
    val localContentUri: String? = null,
    val localMimeType: String? = null
)
