/*
 * Video watermark: off by default, optional image URL and position text.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class WatermarkVideoDto(
  val enabled: Boolean = false,
  @SerializedName("imageUrl") val imageUrl: String? = null,
  val position: String? = null,
)
