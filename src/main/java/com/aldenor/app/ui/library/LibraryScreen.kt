/*
 * Shows category chips above a song list; one request, keyed on the selected category, fills both
 * the chips and the songs.
 */
package com.aldenor.app.ui.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.Category
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.ThemedCategoryChipRow
import com.aldenor.app.ui.common.SongList
import com.aldenor.app.ui.common.fetchOrError
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics

/** 乐库：GET api/library?category_id=&client=app，分类标签之下是所选分类的歌曲。 */
@Composable
fun LibraryScreen(
    onSongClick: (Song, List<Song>) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Song) -> Unit,
) {
    val metrics = LocalAppLayoutMetrics.current
    // null stands for all categories and is the starting selection.
    var categoryId by remember { mutableStateOf<Int?>(null) }
    var categories by remember { mutableStateOf(emptyList<Category>()) }
    var songs by remember { mutableStateOf(emptyList<Song>()) }
    var error by remember { mutableStateOf<String?>(null) }

    // Each selection change cancels the previous load and fetches again; every response also
    // refreshes the category list.
    LaunchedEffect(categoryId) {
        // Cleared first so an old error does not linger during the new request.
        error = null
        // On failure, both categories and songs keep their earlier values under the new error.
        fetchOrError({ error = it }) { ApiClient.api.library(categoryId, "app") }?.let { body ->
            categories = body.categories.orEmpty()
            songs = body.songs.orEmpty()
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = metrics.horizontalPadding)) {
        // Selecting the current category again leaves the key unchanged, so nothing reloads.
        ThemedCategoryChipRow(
            categories = categories,
            selectedId = categoryId,
            onSelectAll = { categoryId = null },
            onSelect = { categoryId = it },
        )
        SongList(songs, error, onSongClick, favoriteIds, onToggleFavorite, PaddingValues(vertical = metrics.verticalContentPadding))
    }
}
