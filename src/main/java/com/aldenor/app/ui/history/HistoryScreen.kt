/*
 * Shows play history through SignedInSongList with a fixed key.
 */
package com.aldenor.app.ui.history

import androidx.compose.runtime.Composable
import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SignedInSongList

/** 播放历史：GET api/history?limit=50。未登录时只提示登录。 */
@Composable
fun HistoryScreen(
    onSongClick: (Song, List<Song>?) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Song) -> Unit,
) {
    // The Unit key loads once per entry into composition; nothing shown here triggers a reload.
    SignedInSongList(Unit, { ApiClient.api.history(50) }, onSongClick, favoriteIds, onToggleFavorite)
}
