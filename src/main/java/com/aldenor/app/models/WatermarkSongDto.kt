/*
 * Song watermark settings: disabled by default, with optional audio URL and time ranges.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class WatermarkSongDto(
  val enabled: Boolean = false,
  @SerializedName("audioUrl") val audioUrl: String? = null,
  @SerializedName("timeRanges") val timeRanges: List<WatermarkTimeRange>? = null,
)
