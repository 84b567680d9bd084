package com.aldenor.app.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldenor.app.api.ApiClient
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SongItem
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import java.util.concurrent.CancellationException

/** 我的收藏：GET api/favorites；收藏集合变化（如取消收藏）后重新拉取列表。未登录时只提示登录。 */
@Composable
fun FavoritesScreen(
    onSongClick: (Song, List<Song>) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Song) -> Unit,
) {
    val metrics = LocalAppLayoutMetrics.current
    var needLogin by remember { mutableStateOf(false) }
    var songs by remember { mutableStateOf(emptyList<Song>()) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(favoriteIds) {
        error = null
        needLogin = AuthTokenStore.token.isEmpty()
        if (needLogin) return@LaunchedEffect
        try {
            val r = ApiClient.api.favorites()
            if (r.isSuccessful) {
                songs = r.body()?.songs.orEmpty()
            } else {
                error = r.backendErrorMessage() ?: "加载失败（HTTP ${r.code()}）"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "网络错误: ${e.message}"
        }
    }

    if (needLogin) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("请先登录", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = metrics.horizontalPadding)) {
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
