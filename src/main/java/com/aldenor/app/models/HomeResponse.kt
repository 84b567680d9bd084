/*
 * Bundles the home content from one JSON payload: a theme, four song lists, carousel items, videos
 * and video categories.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

/**
 * No field has a default, so Kotlin callers must pass every one, even if only as null.
 */
data class HomeResponse(
    val theme: Theme?,
    @SerializedName("hot_songs") val hotSongs: List<Song>?,
    @SerializedName("new_songs") val newSongs: List<Song>?,
    @SerializedName("exclusive_songs") val exclusiveSongs: List<Song>?,
    @SerializedName("ai_songs") val aiSongs: List<Song>?,
    val carousel: List<CarouselItem>?,
    val videos: List<Video>?,
    @SerializedName("video_categories") val videoCategories: List<Category>?
)
