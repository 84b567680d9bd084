package com.aldenor.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PersonPin
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.aldenor.app.models.Theme
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.robot.MusicRobotViewModel

private data class ProfileMenuItem(
    val label: String,
    val icon: ImageVector,
    val route: String
)

/**
 * Each route here is handed to navigation as a destination, so it needs a matching destination in
 * the NavHost. The order of this list is the order the profile menu shows.
 */
private val profileMenuItems = listOf(
    ProfileMenuItem("我的收藏", Icons.Default.Favorite, Screen.Favorites.route),
    ProfileMenuItem("播放历史", Icons.Default.History, Screen.History.route),
    ProfileMenuItem("本地音乐", Icons.Default.Folder, "profile_local_music"),
    ProfileMenuItem("音乐机器人", Icons.Default.SmartToy, "profile_robot"),
    ProfileMenuItem("账号信息", Icons.Default.PersonPin, "profile_account"),
    ProfileMenuItem("账号公告", Icons.Default.Campaign, "profile_announcements"),
    ProfileMenuItem("音乐人认证", Icons.Default.Verified, "profile_musician_cert"),
)

@Composable
fun AldeNorFloatingNavBar(
    currentRoute: String?,
    onNavigate: (Screen) -> Unit,
    modifier: Modifier = Modifier
) {
    /**
     * Order matters here. Padding comes first so the shadow has room to draw. The shadow is drawn
     * before the clip, because clipping first would cut the shadow off at the rounded edge.
     */
    NavigationBar(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .shadow(12.dp, RoundedCornerShape(28.dp))
            .clip(RoundedCornerShape(28.dp)),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp
    ) {
        // The last bottom tab also counts as selected on any route in profileNavRoutes, so profile
        // sub-screens keep it highlighted. This relies on the profile tab staying last in
        // bottomNavItems. The placeholder entries only match when currentRoute is the route
        // pattern, not the filled-in path.
        bottomNavItems.forEachIndexed { index, item ->
            val selected = currentRoute == item.screen.route ||
                    (index == bottomNavItems.lastIndex && currentRoute in profileNavRoutes)
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(item.screen) },
                icon = {
                    Icon(
                        if (selected && item.selectedIcon != null) item.selectedIcon else item.icon,
                        contentDescription = item.label
                    )
                },
                label = { Text(item.label, style = MaterialTheme.typography.labelSmall) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
        }
    }
}

// Routes under the profile section; the last bottom tab stays highlighted on them.
private val profileNavRoutes = setOf(
    Screen.Profile.route,
    "profile_robot",
    "profile_announcements",
    "profile_announcement/{announcementId}",
    "profile_musician_cert",
    "profile_musician_songs",
    "profile_musician_upload",
    "profile_musician_song/{song_id}",
    "profile_local_music",
    "profile_account"
)

@Composable
private fun MainNavRoutes(
    modifier: Modifier = Modifier,
    navController: NavHostController,
    appViewModel: AppViewModel,
    authViewModel: AuthViewModel,
    favoriteIds: Set<Int>,
    remoteTheme: Theme,
    announcementUnread: Boolean,
    musicRobotViewModel: MusicRobotViewModel,
    robotFloatFabEnabled: Boolean,
    onRobotFloatFabEnabledChange: (Boolean) -> Unit,
    onRequestLogin: () -> Unit,
    onRequestRegister: () -> Unit
) {
    // Home is the root of the back stack, so popping past any other screen lands on it.
    NavHost(
        navController = navController,
        startDestination = Screen.Home.route,
        modifier = modifier
    ) {
        composable(Screen.Home.route) { homeContent(favoriteIds, navController, appViewModel) }
        composable(Screen.Library.route) { libraryContent(favoriteIds, navController, appViewModel) }
        composable(Screen.Search.route) { searchContent(favoriteIds, navController, appViewModel) }
        composable(Screen.LocalMusic.route) {
            localMusicContent(navController, appViewModel)
        }
        composable(Screen.Mv.route) { mvContent(appViewModel, navController) }
        composable(Screen.Favorites.route) { favoritesContent(favoriteIds, navController, appViewModel) }
        composable(Screen.History.route) { historyContent(favoriteIds, navController, appViewModel) }
        composable(Screen.Profile.route) {
            profileContent(authViewModel, remoteTheme, announcementUnread, onRequestLogin, onRequestRegister, navController)
        }
        // The robot screen gets onRequestLogin so it can ask for sign-in directly.
        composable("profile_robot") {
            profileRobotContent(authViewModel, musicRobotViewModel, robotFloatFabEnabled, onRobotFloatFabEnabledChange, navController, onRequestLogin)
        }
        composable("profile_announcements") {
            profileAnnouncementsContent(authViewModel, appViewModel, navController)
        }
        // The id is declared IntType, so a path whose segment isn't an integer does not match this
        // destination.
        composable(
            "profile_announcement/{announcementId}",
            arguments = listOf(navArgument("announcementId") { type = NavType.IntType })
        ) {
            announcementContent(navController)
        }
        composable("profile_musician_cert") {
            musicianCertContent(authViewModel, navController)
        }
        composable("profile_musician_songs") {
            musicianSongsContent(navController)
        }
        composable("profile_musician_upload") {
            musicianUploadContent(navController)
        }
        // As with announcements, song_id is typed IntType and must be an integer.
        composable(
            "profile_musician_song/{song_id}",
            arguments = listOf(navArgument("song_id") { type = NavType.IntType })
        ) {
            musicianSongContent(navController, appViewModel)
        }
        composable("profile_account") {
            accountContent(authViewModel, navController)
        }
        // This and coin_logs are not in profileNavRoutes, so the profile tab isn't highlighted
        // while they are shown.
        composable("profile_coins") {
            coinsContent(authViewModel, remoteTheme, navController)
        }
        composable("coin_logs") {
            coinLogsContent(authViewModel, navController)
        }
        // No arguments list is given, so songId is taken as a String argument.
        composable("player/{songId}") {
            playerContent(appViewModel, authViewModel, favoriteIds, navController)
        }
        composable("video/{videoId}") {
            videoContent(appViewModel, authViewModel, navController)
        }
    }
}
