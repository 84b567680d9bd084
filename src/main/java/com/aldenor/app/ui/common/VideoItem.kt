/*
 * Renders one tappable row card for a video, with a dimmed cover image on the left and the title
 * and artist stacked to its right. Sizes and padding come from the song-row values of the current
 * layout metrics, and the card colours come from the theme's glass helpers.
 */
package com.aldenor.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.aldenor.app.models.Video
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import com.aldenor.app.ui.theme.themedGlassSurfaceColor

@Composable
fun VideoItem(
    video: Video,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val metrics = LocalAppLayoutMetrics.current
    // Relative cover paths are resolved against the media host
    val imageUrl = video.cover?.let {
        if (it.startsWith("http")) it else "${"https://media.example".trimEnd('/')}$it"
    } ?: ""

    // The click covers the whole card, not just the text.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = themedGlassSurfaceColor(),
        border = BorderStroke(1.dp, themedGlassOutlineColor(0.18f))
    ) {
        Row(
            modifier = Modifier.padding(metrics.songRowInnerPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Padding comes after size, so the end gap is taken from inside the fixed cover box,
            // and the cropped image draws in the space that is left.
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(metrics.songRowCoverSize)
                    .padding(end = metrics.songRowInnerPadding)
                    .alpha(0.72f),
                contentScale = ContentScale.Crop
            )
            // The weight gives the text column all the width left after the cover.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The explicit font size and line height override the sizes from the style, and a
                // null title shows as empty text.
                Text(
                    text = video.title ?: "",
                    style = MaterialTheme.typography.titleSmall,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    maxLines = 1
                )
                Text(
                    text = video.artist ?: "",
                    style = MaterialTheme.typography.labelMedium,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1
                )
            }
        }
    }
}
