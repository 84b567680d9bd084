/*
 * Carousel entry from JSON, where image_path and link_url map onto camel-case properties.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class CarouselItem(
    val id: Int,
    @SerializedName("image_path")
    val imagePath: String?,
    val title: String?,
    @SerializedName("link_url")
    val linkUrl: String?
)
