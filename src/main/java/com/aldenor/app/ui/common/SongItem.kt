/*
 * Renders one song as a full-width tappable row with a dimmed, cropped cover, title and artist on
 * one line each, and an optional favorite toggle. The cover URL is built from song.cover before
 * layout, with relative paths prefixed by a fixed host. Padding and cover size come from
 * LocalAppLayoutMetrics, and colors from the theme's glass helpers. Tapping the row calls onClick
 * and the heart calls onFavoriteClick. The heart's look follows isFavorited, which the caller must
 * update because this composable keeps no state.
 */
package com.aldenor.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.aldenor.app.models.Song
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import com.aldenor.app.ui.theme.themedGlassSurfaceColor

@Composable
fun SongItem(
    song: Song,
    onClick: () -> Unit,
    isFavorited: Boolean = false,
    onFavoriteClick: (() -> Unit)? = null,
    showFavorite: Boolean = true
) {
    // The metrics are read from the composition, so the row resizes with whatever layout metrics
    // an ancestor provides.
    val metrics = LocalAppLayoutMetrics.current
    // Relative cover paths are resolved against the server base URL
    val coverUrl = song.cover?.let {
        if (it.startsWith("http")) it else "https://www.tunehost.example".trimEnd('/') + it
    } ?: ""

    val shape = RoundedCornerShape(8.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = shape,
        color = themedGlassSurfaceColor(),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, themedGlassOutlineColor(0.18f))
    ) {
        Row(
            modifier = Modifier
                .padding(metrics.songRowInnerPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Padding is applied after size, so the end gap sits inside songRowCoverSize and
            // shrinks the drawn image.
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(metrics.songRowCoverSize)
                    .padding(end = metrics.songRowInnerPadding)
                    .alpha(0.72f),
                contentScale = ContentScale.Crop
            )
            // Weight 1f gives the text column all leftover width, keeping the heart pinned at the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = song.title ?: "",
                    style = MaterialTheme.typography.titleSmall,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    maxLines = 1
                )
                Text(
                    text = song.artist ?: "",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
            // Both conditions must hold. With a null callback, the heart is hidden even when
            // showFavorite is true.
            if (showFavorite && onFavoriteClick != null) {
                IconButton(
                    onClick = onFavoriteClick,
                    modifier = Modifier.size(36.dp)
                ) {
                    // A filled primary-tinted heart shows when favorited, and an outlined muted
                    // one otherwise.
                    Icon(
                        imageVector = if (isFavorited) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = "收藏",
                        modifier = Modifier.size(18.dp),
                        tint = if (isFavorited) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
