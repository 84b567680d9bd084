/*
 * Defines the app's navigation destinations as a closed set of singletons, each carrying a route
 * string, a display title and an icon. The Player and VideoPlayer routes contain a brace
 * placeholder, so a caller must substitute the song or video id into that segment before
 * navigating. All other routes are fixed strings.
 */
package com.aldenor.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    data object Home : Screen("home", "首页", Icons.Default.Home)
    data object Favorites : Screen("favorites", "收藏", Icons.Default.Favorite)
    data object History : Screen("history", "最近", Icons.Default.History)
    data object Search : Screen("search", "搜索", Icons.Default.Search)
    data object Library : Screen("library", "乐库", Icons.Default.VideoLibrary)
    /**
     * Mv reuses the Library icon, so an icon alone does not identify a destination.
     */
    data object Mv : Screen("mv", "MV", Icons.Default.VideoLibrary)
    data object Profile : Screen("profile", "我的", Icons.Default.Person)
    /**
     * Player shares Home's icon because the constructor requires one for every destination.
     */
    data object Player : Screen("player/{songId}", "播放", Icons.Default.Home)
    data object LocalMusic : Screen("local_music", "本地", Icons.Default.MusicNote)
    data object VideoPlayer : Screen("video/{videoId}", "MV播放", Icons.Default.VideoLibrary)
}
