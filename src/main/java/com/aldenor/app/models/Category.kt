/*
 * Category parsed from JSON, with coin_price mapped onto the nullable coinPrice.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class Category(
    val id: Int,
    val name: String?,
    @SerializedName("coin_price")
    val coinPrice: Int?
)
