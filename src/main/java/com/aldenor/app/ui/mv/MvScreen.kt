/*
 * Loads video categories once and reloads the video list whenever the selected category changes.
 * Chips sit above a fixed-column grid, and a tap hands the video to onOpenVideo.
 */
package com.aldenor.app.ui.mv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.Category
import com.aldenor.app.models.Video
import com.aldenor.app.ui.common.ThemedCategoryChipRow
import com.aldenor.app.ui.common.VideoItem
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** MV 列表：分类筛选与视频网格。 */
@Composable
fun MvScreen(onOpenVideo: (Video) -> Unit) {
    val m = LocalAppLayoutMetrics.current
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Starts at null, so the first list load covers all videos.
    var categoryId by remember { mutableStateOf<Int?>(null) }
    var videos by remember { mutableStateOf<List<Video>>(emptyList()) }

    // Runs once; exceptions and non-success replies leave the chips as they were and show no
    // message.
    LaunchedEffect(Unit) {
        try {
            // The call runs on the IO dispatcher, and the state is set back in the effect's
            // coroutine.
            val r = withContext(Dispatchers.IO) { ApiClient.api.videoCategories() }
            if (r.isSuccessful) categories = r.body()?.categories ?: emptyList()
        } catch (_: Exception) {
        }
    }

    // A null category id lists all videos.
    LaunchedEffect(categoryId) {
        try {
            // A new category id cancels the running request before this one starts.
            val r = withContext(Dispatchers.IO) { ApiClient.api.videos(categoryId) }
            // Only a successful reply replaces the list, and a null body gives an empty one; on
            // failure the previous category's videos stay shown.
            if (r.isSuccessful) videos = r.body()?.videos ?: emptyList()
        } catch (_: Exception) {
        }
    }

    // listSectionSpacing sets both the gap between the chip row and the grid and the grid's cell
    // gaps.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = m.horizontalPadding, vertical = m.verticalContentPadding),
        verticalArrangement = Arrangement.spacedBy(m.listSectionSpacing)
    ) {
        ThemedCategoryChipRow(
            categories = categories,
            selectedId = categoryId,
            onSelectAll = { categoryId = null },
            onSelect = { categoryId = it },
        )
        // The column count comes from the layout metrics; the bottom padding keeps the last row
        // clear of the edge.
        LazyVerticalGrid(
            columns = GridCells.Fixed(m.videoGridColumns),
            contentPadding = PaddingValues(bottom = m.verticalContentPadding),
            horizontalArrangement = Arrangement.spacedBy(m.listSectionSpacing),
            verticalArrangement = Arrangement.spacedBy(m.listSectionSpacing)
        ) {
            items(videos) { video ->
                VideoItem(video = video, onClick = { onOpenVideo(video) })
            }
        }
    }
}
