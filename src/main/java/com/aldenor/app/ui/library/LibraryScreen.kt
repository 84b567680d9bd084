package com.aldenor.app.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldenor.app.api.ApiClient
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.Category
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SongItem
import com.aldenor.app.ui.common.ThemedCategoryChipRow
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import java.util.concurrent.CancellationException

/** 乐库：GET api/library?category_id=&client=app，分类标签之下是所选分类的歌曲。 */
@Composable
fun LibraryScreen(
    onSongClick: (Song, List<Song>) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Song) -> Unit,
) {
    val metrics = LocalAppLayoutMetrics.current
    var categoryId by remember { mutableStateOf<Int?>(null) }
    var categories by remember { mutableStateOf(emptyList<Category>()) }
    var songs by remember { mutableStateOf(emptyList<Song>()) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(categoryId) {
        error = null
        try {
            val r = ApiClient.api.library(categoryId, "app")
            val body = r.body()
            if (r.isSuccessful && body != null) {
                categories = body.categories.orEmpty()
                songs = body.songs.orEmpty()
            } else {
                error = r.backendErrorMessage() ?: "加载失败（HTTP ${r.code()}）"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "网络错误: ${e.message}"
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = metrics.horizontalPadding)) {
        ThemedCategoryChipRow(
            categories = categories,
            selectedId = categoryId,
            onSelectAll = { categoryId = null },
            onSelect = { categoryId = it },
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = metrics.verticalContentPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(songs) { song ->
                SongItem(
                    song = song,
                    onClick = { onSongClick(song, songs) },
                    isFavorited = song.id in favoriteIds,
                    onFavoriteClick = { onToggleFavorite(song) },
                )
            }
        }
    }
}
