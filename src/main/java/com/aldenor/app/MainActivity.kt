/*
 * Sets up the app's Compose root: the activity gets two activity-scoped view models, provides the
 * remote theme and layout metrics through composition locals, and applies the theme's font family
 * to every Material typography style before drawing the main screen. A navigation host maps each
 * route string to its destination and passes in the shared favorites, view models and back-stack
 * callbacks. Profile sub-routes keep the last bottom tab highlighted. The player route loads a
 * song from the queue or the backend, starts playback for it, polls progress every 500 ms, and
 * wires queue moves, sharing and a paid-download dialog into the player screen. The remaining
 * helpers start song and video downloads, set the queue before opening the player, and read or
 * write single Compose state holders.
 */
package com.aldenor.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.Announcement
import com.aldenor.app.models.MeUser
import com.aldenor.app.models.Song
import com.aldenor.app.models.Theme
import com.aldenor.app.models.Video
import com.aldenor.app.models.WatermarkConfigResponse
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.home.HomeScreen
import com.aldenor.app.ui.library.LibraryScreen
import com.aldenor.app.ui.player.PlayerScreen
import com.aldenor.app.ui.profile.AccountSettingsScreen
import com.aldenor.app.ui.profile.AnnouncementDetailScreen
import com.aldenor.app.ui.profile.CoinLogsScreen
import com.aldenor.app.ui.profile.CoinWalletScreen
import com.aldenor.app.ui.profile.MusicianCertScreen
import com.aldenor.app.ui.profile.MusicianSongDetailScreen
import com.aldenor.app.ui.profile.MusicianSongsScreen
import com.aldenor.app.ui.profile.MusicianUploadScreen
import com.aldenor.app.ui.profile.ProfileAnnouncementsScreen
import com.aldenor.app.ui.robot.MusicRobotViewModel
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.LocalAppTheme
import com.aldenor.app.ui.theme.rememberAppLayoutMetrics
import com.aldenor.app.ui.theme.themeFontFamily
import com.aldenor.app.util.SongDownloadHelper
import com.aldenor.app.util.VideoDownloadHelper
import com.aldenor.app.util.GUEST_PREVIEW_MILLIS
import com.aldenor.app.util.isGuestLimitedOnlinePlayback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Compose entry activity. Because viewModel() is called inside setContent, it resolves against
 * this activity's store, so every screen handed these instances shares one AppViewModel and one
 * AuthViewModel.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val appViewModel: AppViewModel = viewModel()
            val authViewModel: AuthViewModel = viewModel()
            // Delegated collection reads the value here, so a theme change recomposes the
            // providers and the typography below.
            val remoteTheme by appViewModel.remoteTheme.collectAsState()
            // Kept as a State object instead of being read here, so only composables that read its
            // value recompose when favorites change.
            val favoriteIds = appViewModel.favoriteIds.collectAsState()
            // Keyed on Unit, so it runs once when this content enters composition and is not
            // restarted by later recompositions.
            LaunchedEffect(Unit) { loadThemeAndWatermark(appViewModel) }
            // Both locals are provided above MaterialTheme, so the themed typography and every
            // screen inside can read them.
            CompositionLocalProvider(
                LocalAppTheme provides remoteTheme,
                LocalAppLayoutMetrics provides rememberAppLayoutMetrics(),
            ) {
                // Typography is rebuilt from its defaults on each recomposition, so a new remote
                // theme swaps the font of all fifteen styles at once.
                MaterialTheme(typography = Typography().withFontFamily(remoteTheme.themeFontFamily())) {
                    MainScreenContent(authViewModel, appViewModel, favoriteIds)
                }
            }
        }
    }
}

// Every text style of the typography in the theme's font family.
private fun Typography.withFontFamily(fontFamily: FontFamily) = copy(
    displayLarge = displayLarge.copy(fontFamily = fontFamily),
    displayMedium = displayMedium.copy(fontFamily = fontFamily),
    displaySmall = displaySmall.copy(fontFamily = fontFamily),
    headlineLarge = headlineLarge.copy(fontFamily = fontFamily),
    headlineMedium = headlineMedium.copy(fontFamily = fontFamily),
    headlineSmall = headlineSmall.copy(fontFamily = fontFamily),
    titleLarge = titleLarge.copy(fontFamily = fontFamily),
    titleMedium = titleMedium.copy(fontFamily = fontFamily),
    titleSmall = titleSmall.copy(fontFamily = fontFamily),
    bodyLarge = bodyLarge.copy(fontFamily = fontFamily),
    bodyMedium = bodyMedium.copy(fontFamily = fontFamily),
    bodySmall = bodySmall.copy(fontFamily = fontFamily),
    labelLarge = labelLarge.copy(fontFamily = fontFamily),
    labelMedium = labelMedium.copy(fontFamily = fontFamily),
    labelSmall = labelSmall.copy(fontFamily = fontFamily),
)

/**
 * Links a profile menu label and icon to the route string it stands for.
 */
private data class ProfileMenuItem(
    val label: String,
    val icon: ImageVector,
    val route: String
)

/**
 * The first two routes come from Screen entries. The literal strings must match the route strings
 * registered with the navigation host, or navigating to them finds no destination.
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

/**
 * When selectedIcon is null, the bar shows the same icon selected and unselected. bottomNavItems
 * never passes one, so every item here uses a single icon.
 */
private data class BottomNavItem(
    val screen: Screen,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector? = null
)

// The main tabs in bar order; the profile tab stays last.
private val bottomNavItems = mainTabScreens.map { BottomNavItem(it, it.title, it.icon) }

/**
 * Draws the floating bottom bar. Padding is applied before shadow and clip, so the 28 dp rounded
 * shadow and clip follow the inset area rather than the full width. The bar navigates only through
 * onNavigate, so the caller owns all navigation options.
 */
@Composable
fun AldeNorFloatingNavBar(
    currentRoute: String?,
    onNavigate: (Screen) -> Unit,
    modifier: Modifier = Modifier
) {
    NavigationBar(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .shadow(12.dp, RoundedCornerShape(28.dp))
            .clip(RoundedCornerShape(28.dp)),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp
    ) {
        // A tab is selected on an exact route match. The last tab is also selected when the
        // current route is any profile route. Matching is by plain string, so a route with
        // arguments matches only if currentRoute is given in the same pattern form as the set.
        bottomNavItems.forEachIndexed { index, item ->
            val selected = currentRoute == item.screen.route ||
                    (index == bottomNavItems.lastIndex && currentRoute in profileNavRoutes)
            // The icon choice falls back to item.icon unless the item is selected and has a
            // selectedIcon.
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

/**
 * Declares every destination, starting at Home. Several destinations build a helper object from
 * the shared arguments and then invoke it with the destination's animated scope and back-stack
 * entry. The favorites set and remoteTheme are passed as plain values, so any change recomposes
 * the whole host.
 */
@Composable
internal fun MainNavRoutes(
    modifier: Modifier = Modifier,
    navController: NavHostController,
    appViewModel: AppViewModel,
    authViewModel: AuthViewModel,
    favoriteIds: Set<Int>,
    remoteTheme: Theme?,
    announcementUnread: Boolean,
    musicRobotViewModel: MusicRobotViewModel,
    robotFloatFabEnabled: Boolean,
    onRobotFloatFabEnabledChange: (Boolean) -> Unit,
    onRequestLogin: () -> Unit,
    onRequestRegister: () -> Unit
) {
    NavHost(
        navController = navController,
        startDestination = Screen.Home.route,
        modifier = modifier
    ) {
        composable(Screen.Home.route) { homeContent(favoriteIds, navController, appViewModel) }
        composable(Screen.Library.route) { libraryContent(favoriteIds, navController, appViewModel) }
        // `this` is the AnimatedContentScope of the destination and `it` is its NavBackStackEntry,
        // both supplied by composable().
        composable(Screen.Search.route) { SearchComposable(favoriteIds, navController, appViewModel)(this, it) }
        composable(Screen.LocalMusic.route) {
            LocalMusicComposable(navController, appViewModel)(this, it)
        }
        composable(Screen.Mv.route) { MvComposable(appViewModel, navController)(this, it) }
        composable(Screen.Favorites.route) { FavoritesComposable(favoriteIds, navController, appViewModel)(this, it) }
        composable(Screen.History.route) { HistoryDestination(favoriteIds, navController, appViewModel)(this, it) }
        composable(Screen.Profile.route) {
            ProfileDestination(authViewModel, remoteTheme, announcementUnread, onRequestLogin, onRequestRegister, navController)(this, it)
        }
        composable("profile_robot") {
            RobotDestination(authViewModel, musicRobotViewModel, robotFloatFabEnabled, onRobotFloatFabEnabledChange, navController, onRequestLogin)(this, it)
        }
        composable("profile_announcements") {
            profileAnnouncementsContent(authViewModel, appViewModel, navController)
        }
        // The argument is declared IntType so the detail screen can read it with getInt.
        composable(
            "profile_announcement/{announcementId}",
            arguments = listOf(navArgument("announcementId") { type = NavType.IntType })
        ) {
            announcementContent(navController, it)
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
        // The song_id argument is an integer in the same way, and it is read with the same key in
        // musicianSongContent.
        composable(
            "profile_musician_song/{song_id}",
            arguments = listOf(navArgument("song_id") { type = NavType.IntType })
        ) {
            musicianSongContent(navController, appViewModel, it)
        }
        composable("profile_account") {
            accountContent(authViewModel, navController)
        }
        // This route and coin_logs are not in profileNavRoutes, so no bottom tab is shown selected
        // while they are open.
        composable("profile_coins") {
            coinsContent(authViewModel, remoteTheme, navController)
        }
        composable("coin_logs") {
            coinLogsContent(authViewModel, navController)
        }
        // No argument list is given here, so songId uses navigation's default string type.
        // navigateToPlayer builds the matching "player/<id>" path.
        composable("player/{songId}") {
            PlayerComposable(appViewModel, authViewModel, favoriteIds, navController)(this, it)
        }
        composable("video/{videoId}") {
            VideoComposable(appViewModel, authViewModel, navController)(this, it)
        }
    }
}

/**
 * Home and Library receive the same play callback and favorite toggle, both built from
 * navController and appViewModel.
 */
@Composable
private fun homeContent(favoriteIds: Set<Int>, navController: NavHostController, appViewModel: AppViewModel) {
    HomeScreen(PlaySongCallback(navController, appViewModel), favoriteIds, ToggleFavoriteCallback(appViewModel))
}

@Composable
private fun libraryContent(favoriteIds: Set<Int>, navController: NavHostController, appViewModel: AppViewModel) {
    LibraryScreen(PlaySongCallback(navController, appViewModel), favoriteIds, ToggleFavoriteCallback(appViewModel))
}

/**
 * Opening an item fills the id into the detail route. For example, id 7 navigates to
 * "profile_announcement/7".
 */
@Composable
private fun profileAnnouncementsContent(authViewModel: AuthViewModel, appViewModel: AppViewModel, navController: NavHostController) {
    ProfileAnnouncementsScreen(
        authViewModel,
        onMarkVisited = { userId -> appViewModel.markAnnouncementsVisited(userId) },
        onBack = PopBackStackCallback(navController),
        onOpenAnnouncement = { id -> navController.navigate("profile_announcement/$id") },
    )
}

/**
 * A missing arguments bundle falls back to id 0.
 */
@Composable
private fun announcementContent(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    AnnouncementDetailScreen(
        backStackEntry.arguments?.getInt("announcementId") ?: 0,
        PopBackStackCallback(navController),
    )
}

@Composable
private fun musicianCertContent(authViewModel: AuthViewModel, navController: NavHostController) {
    MusicianCertScreen(authViewModel, PopBackStackCallback(navController))
}

@Composable
private fun musicianSongsContent(navController: NavHostController) {
    MusicianSongsScreen(
        onBack = PopBackStackCallback(navController),
        onOpenSong = { id -> navController.navigate("profile_musician_song/$id") },
        onUpload = { navController.navigate("profile_musician_upload") },
    )
}

/**
 * The trailing lambda is empty, so the upload screen's second callback has no effect from this
 * route.
 */
@Composable
private fun musicianUploadContent(navController: NavHostController) {
    MusicianUploadScreen(PopBackStackCallback(navController)) {}
}

/**
 * The id falls back to 0 when arguments are missing. Playing from the detail goes through the same
 * callback used by the home screen.
 */
@Composable
private fun musicianSongContent(navController: NavHostController, appViewModel: AppViewModel, backStackEntry: NavBackStackEntry) {
    MusicianSongDetailScreen(
        backStackEntry.arguments?.getInt("song_id") ?: 0,
        PopBackStackCallback(navController),
        PlaySongCallback(navController, appViewModel),
    )
}

@Composable
private fun accountContent(authViewModel: AuthViewModel, navController: NavHostController) {
    AccountSettingsScreen(authViewModel, PopBackStackCallback(navController))
}

/**
 * The trailing lambda opens the coin log route on top of the wallet.
 */
@Composable
private fun coinsContent(authViewModel: AuthViewModel, remoteTheme: Theme?, navController: NavHostController) {
    CoinWalletScreen(authViewModel, remoteTheme, PopBackStackCallback(navController)) {
        navController.navigate("coin_logs")
    }
}

@Composable
private fun coinLogsContent(authViewModel: AuthViewModel, navController: NavHostController) {
    CoinLogsScreen(authViewModel, PopBackStackCallback(navController))
}

// Player route: loads the song and its lyrics, starts playback, ticks the progress,
// and wires queue navigation, sharing and the pay-download dialog into PlayerScreen.
@Composable
fun PlayerRoute(
    songId: Int?,
    appViewModel: AppViewModel,
    authViewModel: AuthViewModel,
    favoriteIds: Set<Int>,
    onBack: () -> Unit,
    onNavigateToSong: (Int) -> Unit,
) {
    // Used to start the share chooser and passed to the download helpers.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as a raw MutableState so that the download helpers, which run outside composition, can
    // read the current song. `song` below delegates to the same holder.
    val songState = remember { mutableStateOf<Song?>(null) }
    var song by songState
    var lyrics by remember { mutableStateOf<String?>(null) }
    var lyricsSynced by remember { mutableStateOf(false) }
    var songLoadError by remember { mutableStateOf<String?>(null) }
    // A key of the loading effect: each retry tap increments it, which cancels and restarts the
    // load.
    var songLoadRetry by remember { mutableIntStateOf(0) }
    // The dialog flag, amount and coin name are kept as holder objects because the pay-download
    // check and the dialog buttons write them from callbacks.
    val showPayDownloadDialogState = remember { mutableStateOf(false) }
    val showPayDownloadDialog by showPayDownloadDialogState
    val payDownloadAmountState = remember { mutableIntStateOf(0) }
    val payDownloadAmount by payDownloadAmountState
    val payDownloadCoinNameState = remember { mutableStateOf("") }
    val payDownloadCoinName by payDownloadCoinNameState
    val player = appViewModel.playerHolder
    val currentUser by authViewModel.user.collectAsState()
    val isPlaying by player.isPlaying.collectAsState()
    val repeatMode by player.repeatMode.collectAsState()
    val volumePercent by player.volumePercent.collectAsState()
    val playerQueueState = appViewModel.playerQueue.collectAsState()
    val playerQueue by playerQueueState

    // Restarts on a new song id, any queue change or a retry, and cancels the previous run. Order
    // of cases: a null id sets an error; a queued song with a non-blank local uri is used directly
    // with no network call; anything else is fetched from the backend.
    LaunchedEffect(songId, playerQueue, songLoadRetry) {
        if (songId == null) {
            song = null
            lyrics = null
            lyricsSynced = false
            songLoadError = "无效的歌曲"
            return@LaunchedEffect
        }
        // For example, if the id is not in the queue, fromQueue is null. The expression after `?.`
        // is then null, isNullOrBlank is true, and the negation sends control on to the network
        // path.
        val fromQueue = playerQueue.firstOrNull { it.id == songId }
        if (!fromQueue?.localContentUri.isNullOrBlank()) {
            songLoadError = null
            song = fromQueue
            lyrics = null
            lyricsSynced = false
            return@LaunchedEffect
        }
        // Clearing everything first lets the screen show a loading state instead of the previous
        // song while the fetch runs.
        song = null
        lyrics = null
        lyricsSynced = false
        songLoadError = null
        try {
            val r = withContext(Dispatchers.IO) { fetchSong(songId) }
            // A failed response shows the backend's message when one can be read; otherwise it
            // shows the HTTP code.
            if (!r.isSuccessful) {
                songLoadError = r.backendErrorMessage() ?: "加载失败（HTTP ${r.code()}）"
                return@LaunchedEffect
            }
            val body = r.body()
            if (body == null) {
                songLoadError = "未获取到歌曲信息"
                return@LaunchedEffect
            }
            song = body
            // Lyrics are fetched only after the song arrives. A lyrics response with no body
            // leaves lyrics null and synced false. An exception here reaches the catch below and
            // sets songLoadError while song stays set.
            val lyricsResp = withContext(Dispatchers.IO) { fetchLyrics(songId) }
            val lb = lyricsResp.body()
            lyrics = lb?.lyrics
            lyricsSynced = lb?.synced == true
        } catch (e: Exception) {
            // A null or blank exception message is replaced with a generic network text.
            songLoadError = e.message?.takeIf { it.isNotBlank() } ?: "网络异常，请稍后重试"
        }
    }

    // 同一首已在播放时不要重复 play()
    LaunchedEffect(songId, song?.id, song?.localContentUri) {
        // Runs only once the loaded song matches the requested id. This keeps a song from a
        // previous id from being played while the new one loads.
        if (songId == null) return@LaunchedEffect
        val s = song
        if (s == null || s.id != songId) return@LaunchedEffect
        if (player.shouldReusePlaybackFor(songId)) return@LaunchedEffect
        val localUri = s.localContentUri
        // Local files play straight from their content uri. The return means no play record is
        // sent for them.
        if (!localUri.isNullOrBlank()) {
            try {
                player.play(s, localUri)
            } catch (e: Exception) {
                player.postPlaybackUserMessage(
                    "无法播放本地文件：${e.message ?: "请确认已通过系统授权访问该文件"}",
                )
            }
            return@LaunchedEffect
        }
        try {
            // The play URL is fetched on the IO dispatcher. The outer catch covers that fetch, and
            // the inner catch covers failures inside play() with a message that includes the
            // exception text.
            val r = withContext(Dispatchers.IO) { playerRoutePlayUrl(s) }
            val url = r.body()?.url
            if (url == null) {
                player.postPlaybackUserMessage("无法获取在线播放地址，请检查网络或稍后再试")
                return@LaunchedEffect
            }
            try {
                player.play(s, url)
            } catch (e: Exception) {
                player.postPlaybackUserMessage(
                    "无法开始播放：${e.message ?: "网络异常或服务不可用"}",
                )
                return@LaunchedEffect
            }
        } catch (_: Exception) {
            player.postPlaybackUserMessage("无法开始播放：网络异常或服务不可用")
            return@LaunchedEffect
        }
        // Failures of this follow-up call are ignored; playback has already started.
        try {
            // Runs only after play() returned, because each failure branch above returns first.
            withContext(Dispatchers.IO) { playerRouteRecordPlay(s) }
        } catch (_: Exception) {
        }
    }

    // Installs a fresh queue-advance handler whenever the song id or queue changes.
    // PlayerRouteListLoopReset is returned as the dispose result, so it runs before the next
    // handler is installed and when the route leaves composition. The handler gets the queue
    // State, not a snapshot, so it reads the latest list.
    DisposableEffect(songId, playerQueue) {
        val handler = PlayerRouteQueueAdvance(songId, player, appViewModel, onNavigateToSong, playerQueueState)
        player.listLoopAdvanceHandler = handler
        PlayerRouteListLoopReset(player, handler)
    }

    var progress by remember { mutableStateOf(0L) }
    var duration by remember { mutableStateOf(0L) }
    var pauseProgressTicker by remember { mutableStateOf(false) }
    // Polls the player every 500 ms until it is cancelled on leaving composition. While
    // PlayerScreen sets pauseProgressTicker to true, progress and duration stop updating.
    LaunchedEffect(pauseProgressTicker) {
        while (true) {
            delay(500)
            if (!pauseProgressTicker) {
                progress = player.currentPosition()
                duration = player.duration()
            }
        }
    }

    val sid = song?.id
    // The index is -1 when no song is loaded or the song is not in the queue. For example, with a
    // queue of three and the song at index 0, previous is off and next is on. With a one-song
    // queue, both are off.
    val currentIndexInQueue = sid?.let { id -> playerQueue.indexOfFirst { it.id == id } } ?: -1
    val hasQueueForNav = playerQueue.size > 1
    val canGoPrevious = hasQueueForNav && currentIndexInQueue > 0
    val canGoNext = hasQueueForNav && currentIndexInQueue >= 0 && currentIndexInQueue < playerQueue.size - 1

    // The flag is raised by the pay-download check. Confirming closes the dialog and starts the
    // download with the current song.
    if (showPayDownloadDialog) {
        AlertDialog(
            onDismissRequest = PlayerRouteDismissPayDialog(showPayDownloadDialogState),
            confirmButton = {
                TextButton(
                    onClick = PlayerRouteDismissAndDownload(showPayDownloadDialogState, scope, songState, context, authViewModel),
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = PlayerRouteDismissPayDialog(showPayDownloadDialogState)) { Text("取消") }
            },
            title = { Text("付费下载") },
            text = {
                Text("将消耗 $payDownloadAmount $payDownloadCoinName，是否继续？")
            },
        )
    }

    PlayerScreen(
        song = song,
        lyrics = lyrics,
        songLoadError = songLoadError,
        onRetrySongLoad = { songLoadRetry++ },
        onBack = onBack,
        isPlaying = isPlaying,
        progress = progress,
        duration = duration,
        onTogglePlayPause = { player.togglePlayPause() },
        onSeek = { ms ->
            val limited = currentUser == null && song.isGuestLimitedOnlinePlayback()
            val maxSeek = if (limited) GUEST_PREVIEW_MILLIS else Long.MAX_VALUE
            player.seekTo(ms.coerceAtMost(maxSeek))
        },
        isFavorite = song?.let { favoriteIds.contains(it.id) } == true,
        onFavorite = { song?.let { s -> appViewModel.toggleFavorite(s) } },
        canDownload = song?.isMusician != true && song?.localContentUri == null,
        isOnlineSong = song?.localContentUri == null,
        lyricsSynced = lyricsSynced,
        volumePercent = volumePercent,
        onVolumePreview = player::setPlayerVolumeOnly,
        onVolumePercent = player::setVolumePercent,
        onPauseProgressTicker = { pauseProgressTicker = it },
        repeatMode = repeatMode,
        onCycleRepeatMode = { player.cycleRepeatMode() },
        canGoPrevious = canGoPrevious,
        canGoNext = canGoNext,
        onPlayPrevious = {
            if (currentIndexInQueue > 0) {
                // Reruns the same index checks at tap time, then opens the neighbouring song's id
                // through the caller's navigation.
                appViewModel.restoreMiniPlayerAfterPlay()
                onNavigateToSong(playerQueue[currentIndexInQueue - 1].id)
            }
        },
        onPlayNext = {
            if (currentIndexInQueue >= 0 && currentIndexInQueue < playerQueue.size - 1) {
                appViewModel.restoreMiniPlayerAfterPlay()
                onNavigateToSong(playerQueue[currentIndexInQueue + 1].id)
            }
        },
        queue = playerQueue,
        currentSongId = sid ?: 0,
        onJumpToQueueSong = { targetId ->
            if (sid == null || targetId != sid) {
                appViewModel.restoreMiniPlayerAfterPlay()
                onNavigateToSong(targetId)
            }
        },
        onPlayQueuePick = { picked, queueList ->
            appViewModel.restoreMiniPlayerAfterPlay()
            appViewModel.stopVideoForAudio()
            appViewModel.setPlayerQueue(queueList)
            onNavigateToSong(picked.id)
        },
        favoriteSongIds = favoriteIds,
        onFavoriteSong = { s -> appViewModel.toggleFavorite(s) },
        onShare = {
            song?.let { s ->
                val text = if (!s.localContentUri.isNullOrBlank()) {
                    "${s.title ?: ""} — ${s.artist ?: ""}\n（本地音乐）"
                } else {
                    "${s.title ?: ""} — ${s.artist ?: ""}\n${"https://www.share-site.example".trimEnd('/')}/player/${s.id}"
                }
                // Local songs share only the title and artist with a local marker. Online songs
                // add a player path ending in the song id. The text is sent as plain text through
                // the system chooser.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                    putExtra(Intent.EXTRA_SUBJECT, s.title)
                }
                context.startActivity(Intent.createChooser(intent, "分享"))
            }
        },
        onDownload = {
            song?.let { s ->
                scope.launch {
                    // Runs in a coroutine with the dialog state holders, so it can set the amount
                    // and coin name and then raise the dialog instead of downloading right away.
                    playerRoutePayDownloadCheck(
                        context, s, scope, songState, authViewModel,
                        payDownloadAmountState, payDownloadCoinNameState, showPayDownloadDialogState,
                    )
                }
            }
        },
        spectrumLevels = player.spectrumAnalyzer.levels,
        onApplyTheme = { theme -> appViewModel.applyRemoteTheme(theme) },
    )
}

// Enqueues the selected song for download and shows the result. When no error message comes
// back, the auth state is checked again after a short delay.
internal fun runSongDownload(
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    context: Context,
    authViewModel: AuthViewModel
) {
    // Does nothing when no song is selected.
    val song = selectedSong.value ?: return
    scope.launch {
        // A non-null result is a message to show; null means the download was queued.
        val created = SongDownloadHelper.enqueue(context, song.id, song.title ?: "")
        // Shows the returned message when there is one, otherwise a fixed text.
        Toast.makeText(context, created ?: "\u5df2\u5f00\u59cb\u4e0b\u8f7d", Toast.LENGTH_SHORT).show()
        if (created == null) {
            delay(2500)
            authViewModel.checkAuth()
        }
    }
}

/**
 * Reads a holder's current value. A read during composition subscribes the caller to later
 * changes.
 */
private fun videoPlayerVideo(state: State<Video?>): Video? = state.value

private fun videoPlayerTitle(state: State<String>): String = state.value

private fun videoPlayerUrl(state: State<String?>): String? = state.value

private fun videoPlayerIndex(state: MutableIntState): Int = state.intValue

private fun videoPlayerFlag(state: State<Boolean>): Boolean = state.value

/**
 * Writes the holder, and composables that read it recompose.
 */
private fun setVideoPlayerFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun videoPlayerProgress(state: MutableIntState): Int = state.intValue

private fun videoPlayerCover(state: State<String?>): String? = state.value

// -------------------- Navigation helpers --------------------

private val navigateToPlayerOptions: NavOptionsBuilder.() -> Unit = NavigateToPlayerOptions

// Enqueues the current video for download; on success the auth state is refreshed after a short delay.
internal fun runVideoDownload(
    scope: CoroutineScope,
    state: MutableState<Video?>,
    context: Context,
    authViewModel: AuthViewModel
) {
    // Does nothing when no video is held.
    val v = videoPlayerVideo(state) ?: return
    scope.launch {
        // Follows the same contract as the song download: null means queued, and text means a
        // message to show.
        val err = VideoDownloadHelper.enqueue(context, v.id, v.title ?: "")
        Toast.makeText(context, err ?: "已开始下载", Toast.LENGTH_SHORT).show()
        if (err == null) {
            delay(2500)
            authViewModel.checkAuth()
        }
    }
}

/**
 * Builds the path that the "player/{songId}" route matches, using the shared player navigation
 * options.
 */
internal fun navigateToPlayer(navController: NavHostController, songId: Int) {
    navController.navigate("player/$songId", navigateToPlayerOptions)
}

/**
 * Restores the mini player and stops any video first. The given queue is kept only when it is
 * non-empty and contains the song; otherwise a one-song queue is set. For example, queue [A, B]
 * with song C sets [C]. The queue is set before navigating, so the player route reads it when it
 * composes.
 */
internal fun playSong(navController: NavHostController, appViewModel: AppViewModel, song: Song, queue: List<Song>? = null) {
    appViewModel.restoreMiniPlayerAfterPlay()
    appViewModel.stopVideoForAudio()
    when {
        queue != null && queue.isNotEmpty() && queue.any { it.id == song.id } -> {
            appViewModel.setPlayerQueue(queue)
            navigateToPlayer(navController, song.id)
        }
        else -> {
            appViewModel.setPlayerQueue(listOf(song))
            navigateToPlayer(navController, song.id)
        }
    }
}

/**
 * The reads below all return the holder's current value, with the same subscription effect when
 * called during composition.
 */
private fun miniVideoBarFlag(state: State<Boolean>): Boolean = state.value

private fun miniVideoBarWatermark(state: State<WatermarkConfigResponse>): WatermarkConfigResponse = state.value

private fun mainNavMeUser(state: State<MeUser?>): MeUser? = state.value

private fun mainNavAnnouncement(state: State<Announcement?>): Announcement? = state.value

private fun mainNavFlag12(state: State<Boolean>): Boolean = state.value

private fun mainNavString14(state: State<String?>): String? = state.value

private fun mainNavBackStackEntry(state: State<NavBackStackEntry?>): NavBackStackEntry? = state.value

private fun mainNavSong(state: State<Song?>): Song? = state.value

private fun mainNavFlag17(state: State<Boolean>): Boolean = state.value

private fun mainNavCount(state: State<Int>): Int = state.value

private fun mainNavQueue(state: State<List<Song>>): List<Song> = state.value

private fun mainNavFlag20(state: State<Boolean>): Boolean = state.value

private fun mainNavTheme(state: State<Theme?>): Theme? = state.value

private fun mainNavVideo(state: State<Video?>): Video? = state.value

/**
 * The setters below all replace the holder's value. The Int ones write intValue directly, which
 * avoids boxing.
 */
private fun setPlayerSong(state: MutableState<Song?>, value: Song?) {
    state.value = value
}

private fun setPlayerTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlayerArtist(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlayerIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPlayerProgress(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPlayerCover(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Internal, unlike most of these helpers, so it can be called from other files in the module.
 */
internal fun setAuthFullScreen(state: MutableState<AuthFullScreen>, value: AuthFullScreen) {
    state.value = value
}

/**
 * These three internal setters drive the pay-download dialog state that PlayerRoute creates.
 */
internal fun setShowPayDownloadDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPayDownloadAmount(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setPayDownloadCoinName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun playerRouteUser(state: State<MeUser?>): MeUser? = state.value

private fun playerRouteFlag(state: State<Boolean>): Boolean = state.value

private fun playerRouteCount(state: State<Int>): Int = state.value

private fun playerRouteDuration(state: State<Int>): Int = state.value

private fun playerRouteQueue(state: State<List<Song>>): List<Song> = state.value

/**
 * The video player setters follow the same pattern as the song setters above.
 */
private fun setVideoPlayerVideo(state: MutableState<Video?>, value: Video?) {
    state.value = value
}

private fun setVideoPlayerTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setVideoPlayerUrl(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setVideoPlayerIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setVideoPlayerProgress(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setVideoPlayerCover(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Returns the current watermark config held in the state.
 */
private fun videoPlayerWatermark(state: State<WatermarkConfigResponse>): WatermarkConfigResponse = state.value
