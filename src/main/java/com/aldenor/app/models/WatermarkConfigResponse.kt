/*
 * Groups video and song watermark settings; each defaults to null.
 */
package com.aldenor.app.models

data class WatermarkConfigResponse(
  val video: WatermarkVideoDto? = null,
  val song: WatermarkSongDto? = null,
)
