/*
 * Library payload holding a theme, songs, categories and the current category's id.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class LibraryResponse(
    val theme: Theme?,
    val songs: List<Song>?,
    val categories: List<Category>?,
    @SerializedName("current_category_id") val currentCategoryId: Int?
)
