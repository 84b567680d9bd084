/*
 * Provides three pieces: a loader that turns a Retrofit response into a body or an error message,
 * a plain song list, and a wrapper that checks the token and loads through that loader.
 * SignedInSongList owns the loaded songs and error and passes them down to SongList, which renders
 * the rows.
 */
package com.aldenor.app.ui.common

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
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.Song
import com.aldenor.app.models.SongsResponse
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import java.util.concurrent.CancellationException
import retrofit2.Response

/** Runs [call]: the body on success, else null with the backend's (or a plain) error handed to [onError]. */
suspend fun <T> fetchOrError(onError: (String) -> Unit, call: suspend () -> Response<T>): T? = try {
    val r = call()
    // A non-2xx reply without a backend message yields, for example, 加载失败（HTTP 404）. A 2xx reply
    // with a null body returns null and reports nothing.
    if (r.isSuccessful) r.body() else null.also { onError(r.backendErrorMessage() ?: "加载失败（HTTP ${r.code()}）") }
} catch (e: CancellationException) {
    // Rethrown so a cancelled coroutine stops instead of showing a network error.
    throw e
} catch (e: Exception) {
    // Any other exception, such as a timeout, becomes a message built from its own text.
    null.also { onError("网络错误: ${e.message}") }
}

/** The error line, then the songs as SongItem rows; a tap plays the song with the whole list as its queue. */
@Composable
fun SongList(
    songs: List<Song>,
    error: String?,
    onSongClick: (Song, List<Song>) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Song) -> Unit,
    contentPadding: PaddingValues,
) {
    // Emitted beside the LazyColumn in the caller's layout, so it sits above the list only inside
    // a Column.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each click passes the full songs list along with the tapped song.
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

/** A signed-in user's list (favourites, history), loaded again when [key] changes; a guest is asked to sign in. */
@Composable
fun SignedInSongList(
    key: Any?,
    load: suspend () -> Response<SongsResponse>,
    onSongClick: (Song, List<Song>) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Song) -> Unit,
) {
    val metrics = LocalAppLayoutMetrics.current
    var needLogin by remember { mutableStateOf(false) }
    var songs by remember { mutableStateOf(emptyList<Song>()) }
    var error by remember { mutableStateOf<String?>(null) }

    // A new key cancels any running load and starts over; FavoritesScreen keys on the favourite
    // set, HistoryScreen on Unit.
    LaunchedEffect(key) {
        error = null
        // Rechecked on each start; an empty token counts as signed out and skips the request.
        needLogin = AuthTokenStore.token.isEmpty()
        if (needLogin) return@LaunchedEffect
        // On failure, songs keep their earlier value; a null songs field becomes an empty list.
        fetchOrError({ error = it }) { load() }?.let { songs = it.songs.orEmpty() }
    }

    if (needLogin) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("请先登录", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = metrics.horizontalPadding)) {
        SongList(songs, error, onSongClick, favoriteIds, onToggleFavorite, PaddingValues(vertical = metrics.verticalContentPadding))
    }
}
