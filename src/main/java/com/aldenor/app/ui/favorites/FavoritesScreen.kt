/*
 * Shows the signed-in user's favourites through SignedInSongList, keyed on favoriteIds.
 */
package com.aldenor.app.ui.favorites

import androidx.compose.runtime.Composable
import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SignedInSongList

/** 我的收藏：GET api/favorites；收藏集合变化（如取消收藏）后重新拉取列表。未登录时只提示登录。 */
@Composable
fun FavoritesScreen(
    onSongClick: (Song, List<Song>) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Song) -> Unit,
) {
    // Any change to the favourite set, adding as well as removing, triggers a fresh request.
    SignedInSongList(favoriteIds, { ApiClient.api.favorites() }, onSongClick, favoriteIds, onToggleFavorite)
}
