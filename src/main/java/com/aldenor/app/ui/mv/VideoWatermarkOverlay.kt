/*
 * Overlays an optional watermark image, loaded with Coil, on a full-size box, in a corner chosen
 * by the DTO's position string. Nothing is drawn when the DTO is missing or disabled, or its URL
 * is null or blank.
 */
package com.aldenor.app.ui.mv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.aldenor.app.models.WatermarkVideoDto
import java.util.Locale

/**
 * Matching ignores surrounding spaces and case, so " Top-Right " maps to TopEnd, and null or any
 * other value falls back to Center.
 */
private fun alignmentForPosition(pos: String?): Alignment {
    val p = pos?.trim()?.lowercase(Locale.ROOT)
    return when (p) {
        "top-right" -> Alignment.TopEnd
        "top-left" -> Alignment.TopStart
        "bottom-right" -> Alignment.BottomEnd
        "bottom-left" -> Alignment.BottomStart
        else -> Alignment.Center
    }
}

/**
 * 视频 MV 水印叠层：[dto.imageUrl] 为图片 URL，用 Coil 加载。
 * 仅当 [WatermarkVideoDto.enabled] 为 true 且 URL 非空时展示。
 */
@Composable
fun VideoWatermarkOverlay(dto: WatermarkVideoDto?, modifier: Modifier = Modifier, maxImage: Dp = 140.dp) {
    if (dto == null || !dto.enabled) return
    // A null URL returns here, and a URL of only spaces trims to empty and is rejected on the next
    // line.
    val url = dto.imageUrl?.trim() ?: return
    if (url.isEmpty()) return

    val context = LocalContext.current

    Box(modifier = modifier.fillMaxSize()) {
        // The image sits 12 dp in from the edges and is scaled to fit within maxImage on both
        // sides, keeping its aspect ratio.
        AsyncImage(
            model = ImageRequest.Builder(context).data(url).crossfade(true).build(),
            contentDescription = null,
            modifier = Modifier
                .align(alignmentForPosition(dto.position))
                .padding(12.dp)
                .sizeIn(maxWidth = maxImage, maxHeight = maxImage),
            contentScale = ContentScale.Fit,
        )
    }
}
