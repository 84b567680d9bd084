/*
 * Builds the app's top-level navigation shell. It picks a side navigation rail or a Scaffold
 * bottom bar from the layout metrics, hosts the screens through MainNavRoutes, and stacks the mini
 * video and mini audio bars above the tabs. The current back-stack route drives the layout:
 * routeHidesMainTabBar decides whether the tabs and mini bars appear, and a route starting with
 * "player" or "video" also leaves the list-loop advance handler unset. MainNav also owns behaviour
 * that spans screens: announcement popups checked on resume for logged-in users, a polling loop
 * that stops guests at the preview limit and offers login or registration, and playback error
 * toasts. VideoPlayerRoute loads a video's details and then its play URL, and starts playback in
 * the shared video holder unless that video is already current.
 */
package com.aldenor.app

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.Song
import com.aldenor.app.models.Theme
import com.aldenor.app.models.Video
import com.aldenor.app.prefs.RobotFloatPrefs
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.mv.FloatingVideoPlayerBar
import com.aldenor.app.ui.mv.VideoPlayerScreen
import com.aldenor.app.ui.player.FloatingPlayerBar
import com.aldenor.app.ui.profile.announcementPlainPreview
import com.aldenor.app.ui.robot.MusicRobotFloatingLayer
import com.aldenor.app.ui.robot.MusicRobotViewModel
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.themeUploadUrl
import com.aldenor.app.ui.theme.themedGlassSurfaceColor
import com.aldenor.app.util.GUEST_PREVIEW_MILLIS
import com.aldenor.app.util.isGuestLimitedOnlinePlayback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 个人中心子页：底部主导航隐藏 */
private val profileSubRoutesNoBottomBar =
    setOf(
        "profile_account",
        "profile_coins",
        "coin_logs",
        "profile_announcements",
        "profile_musician_cert",
        "profile_musician_upload",
        "profile_musician_songs",
        "profile_robot",
    )

/**
 * Tabs in the order the navigation rail draws them. Each entry's route is compared with the
 * current route to mark the selected item, and navigateToTab switches to it.
 */
internal val mainTabScreens =
    listOf(
        Screen.Home,
        Screen.Library,
        Screen.Search,
        Screen.LocalMusic,
        Screen.Mv,
        Screen.Favorites,
        Screen.History,
        Screen.Profile,
    )

/**
 * Decides from the route string alone whether the bottom tabs and rail are hidden. A null route
 * keeps them shown. Routes starting with "player" or "video" are hidden, as are the parameterised
 * announcement and musician-song detail prefixes and the fixed profile subpages in the set above.
 * Because the checks match prefixes, "profile_announcement/12" is hidden by the prefix check,
 * "profile_announcements" is hidden by set membership, and the plain profile tab route is not
 * hidden at all.
 */
private fun routeHidesMainTabBar(route: String?): Boolean {
    if (route == null) return false
    if (route.startsWith("player") || route.startsWith("video")) return true
    if (route.startsWith("profile_announcement/")) return true
    if (route.startsWith("profile_musician_song/")) return true
    return route in profileSubRoutesNoBottomBar
}

/**
 * Draws one tab's icon at 24 dp. Only the home tab can show the remote theme's logo, and only when
 * the uploaded path resolves to a non-blank URL. Every other tab, and home without a logo, falls
 * back to the screen's vector icon. Both branches use screen.title as the content description.
 */
@Composable
internal fun MainTabBarIcon(
    screen: Screen,
    remoteTheme: Theme?,
) {
    val context = LocalContext.current
    // Keyed on the logo path, so the URL is rebuilt only when the theme's logo changes, not on
    // every recomposition of the tab bar.
    val logoUrl = remember(remoteTheme?.logoPath) { remoteTheme?.logoPath.themeUploadUrl() }
    val tint = LocalContentColor.current
    // The home tab shows the theme logo when one is configured
    if (screen == Screen.Home && logoUrl != null && logoUrl.isNotBlank()) {
        // The tint filter recolours the logo with LocalContentColor. The logo then follows the
        // selected and unselected item colours just as the vector icon does, which also turns a
        // multicoloured logo into a single colour.
        AsyncImage(
            model =
                ImageRequest.Builder(context)
                    .data(logoUrl)
                .crossfade(true)
                .build(),
            contentDescription = screen.title,
            modifier = Modifier.size(24.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(tint),
        )
    } else {
        Icon(
            imageVector = screen.icon,
            contentDescription = screen.title,
            modifier = Modifier.size(24.dp),
        )
    }
}

/**
 * Adapts the shared audio player to the floating mini bar. Skip buttons depend on where the
 * current song sits in the queue. Skipping does not call the player; it navigates to the full
 * player route for the neighbouring song after restoreMiniPlayerAfterPlay. Progress and duration
 * are passed as lambdas, so the bar reads the holder's position itself instead of this composable
 * supplying a fixed value.
 */
@Composable
private fun MainNavMiniPlayerBar(
    navController: NavHostController,
    model: AppViewModel,
    currentSong: Song,
    miniQueue: List<Song>,
    exoPlaying: Boolean,
    repeatMode: Int,
    spectrumLevels: StateFlow<FloatArray>,
    onDismissBySwipe: () -> Unit,
    guestOnlineSong: Boolean,
) {
    // This is -1 when the current song is not in the queue, and then both skip buttons are
    // disabled.
    val qIdx = miniQueue.indexOfFirst { it.id == currentSong.id }
    // Example: in a queue of 3 with the current song at index 2, prev is enabled (2 > 0) and next
    // is disabled, since 2 is not in 0 until 2. A one-song queue disables both buttons even at
    // index 0.
    val canMiniPlayerSkipPrev = miniQueue.size > 1 && qIdx > 0
    val canMiniPlayerSkipNext = miniQueue.size > 1 && qIdx in 0 until miniQueue.lastIndex
    val holder = model.playerHolder
    FloatingPlayerBar(
        song = currentSong,
        isPlaying = exoPlaying,
        repeatMode = repeatMode,
        spectrumLevelsFlow = spectrumLevels,
        canPrev = canMiniPlayerSkipPrev,
        canNext = canMiniPlayerSkipNext,
        progressMsProvider = { holder.currentPosition() },
        durationMsProvider = { holder.duration() },
        onOpenFullPlayer = { navigateToPlayer(navController, currentSong.id) },
        onPlayPause = { holder.togglePlayPause() },
        onPrev = {
            if (qIdx > 0) {
                // The handler checks the index again before use, so a tap can never index outside
                // the queue captured at composition time.
                model.restoreMiniPlayerAfterPlay()
                navigateToPlayer(navController, miniQueue[qIdx - 1].id)
            }
        },
        onNext = {
            if (qIdx in 0 until miniQueue.lastIndex) {
                model.restoreMiniPlayerAfterPlay()
                navigateToPlayer(navController, miniQueue[qIdx + 1].id)
            }
        },
        onSeek = { pos ->
            // Guests can only seek within the preview part of an online song
            val p = if (guestOnlineSong) pos.coerceAtMost(GUEST_PREVIEW_MILLIS) else pos
            holder.seekTo(p)
        },
        onCycleRepeat = { holder.cycleRepeatMode() },
        onSwipeDismiss = onDismissBySwipe,
    )
}

/**
 * Adapts the shared video player to its floating mini bar. The bar gets the holder's player
 * instance to render frames, and its own collected play state and watermark config. Opening the
 * bar navigates to "video/{id}" with NavigateSingleTopBuilder. A swipe calls
 * model.dismissMiniPlayerBySwipe directly.
 */
@Composable
private fun MainNavMiniVideoBar(
    navController: NavHostController,
    model: AppViewModel,
    currentVideo: Video,
) {
    val holder = model.videoPlayerHolder
    val videoExoPlaying by holder.isPlaying.collectAsState()
    val watermarkState by model.watermarkConfig.collectAsState()
    FloatingVideoPlayerBar(
        video = currentVideo,
        exoPlayer = holder.player(),
        isPlaying = videoExoPlaying,
        progressMsProvider = { holder.currentPosition() },
        durationMsProvider = { holder.duration() },
        onOpenFullVideo = {
            navController.navigate("video/${currentVideo.id}", NavigateSingleTopBuilder)
        },
        onPlayPause = { holder.togglePlayPause() },
        onSeek = { holder.seekTo(it) },
        onSwipeDismiss = { model.dismissMiniPlayerBySwipe() },
        videoWatermark = watermarkState?.video,
    )
}

/**
 * Root composable for the signed-in or guest app shell. It collects user, player, queue, theme and
 * route state, derives which bars are visible, and installs the effects for announcements, guest
 * preview limits, playback errors and list-loop advancing. It then lays out either a rail or a
 * bottom bar around MainNavRoutes, with the robot floating layer on top when it is enabled.
 */
@Composable
fun MainNav(
    authViewModel: AuthViewModel,
    appViewModel: AppViewModel,
    favoriteIds: Set<Int>,
    musicRobotViewModel: MusicRobotViewModel,
    onRequestLogin: () -> Unit,
    onRequestRegister: () -> Unit,
) {
    val layoutMetrics = LocalAppLayoutMetrics.current
    val navController = rememberNavController()
    val context = LocalContext.current
    // The robot button flag is read from prefs once, on first composition. setRobotFloatEnabled
    // writes prefs and this state together, so the saved value and the visible one never diverge
    // during this composition.
    var robotFloatFabEnabled by remember { mutableStateOf(RobotFloatPrefs.isFloatFabEnabled(context)) }
    val setRobotFloatEnabled = { enabled: Boolean ->
        RobotFloatPrefs.setFloatFabEnabled(context, enabled)
        robotFloatFabEnabled = enabled
    }
    val user by authViewModel.user.collectAsState()

    // Runs on first composition and again on every user change, including logout to null, so
    // favourites follow the account.
    LaunchedEffect(user?.id) {
        appViewModel.loadFavorites()
    }

    // A guest maps to 0, which the announcement effect treats as "no user" and registers no
    // observer for.
    val announcementLifecycleUserId = user?.id ?: 0
    val guestPlayBlockedDialogState = remember { mutableStateOf(false) }
    var guestPlayBlockedDialog by guestPlayBlockedDialogState
    val announcementLifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and user id. Switching accounts disposes the old observer and
    // registers a new one bound to the new id. For a logged-in user, announcements are checked on
    // each ON_RESUME.
    DisposableEffect(announcementLifecycleOwner, announcementLifecycleUserId) {
        val uid = announcementLifecycleUserId
        if (uid <= 0) {
            NoOpDisposable()
        } else {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    appViewModel.checkAnnouncementsForPopup(uid)
                }
            }
            announcementLifecycleOwner.lifecycle.addObserver(observer)
            if (announcementLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                appViewModel.checkAnnouncementsForPopup(uid)
            }
            // The disposal result removes the same observer from the same owner that addObserver
            // used above.
            RemoveLifecycleObserver(announcementLifecycleOwner, observer)
        }
    }

    // A non-null announcement from the view model shows the dialog below; a blank or missing title
    // falls back to a fixed heading.
    val announcementPopup by appViewModel.announcementDialog.collectAsState()
    val announcementUnread by appViewModel.announcementUnread.collectAsState()
    // Every way of closing the dialog passes the user id. The confirm button also opens the
    // announcement's detail route.
    announcementPopup?.let { ann ->
        AlertDialog(
            onDismissRequest = AnnouncementDismissAction(appViewModel, announcementLifecycleUserId),
            confirmButton = {
                TextButton(
                    onClick = AnnouncementDismissAndNavigate(appViewModel, announcementLifecycleUserId, navController, ann),
                ) { }
            },
            dismissButton = {
                TextButton(
                    onClick = AnnouncementDismissAction(appViewModel, announcementLifecycleUserId),
                ) { }
            },
            title = { Text(ann.title?.trim().orEmpty().ifBlank { "站点公告" }) },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    // The plain-text preview sits inside a vertically scrolling column, so long
                    // announcements scroll within the dialog instead of growing it.
                    Text(announcementPlainPreview(ann.content))
                }
            },
        )
    }
    // Shown by the guest preview loop below. The MutableState object itself is handed to each
    // action so register, login and dismiss can close the dialog.
    if (guestPlayBlockedDialog) {
        AlertDialog(
            onDismissRequest = GuestPlayBlockedDismissAction(guestPlayBlockedDialogState),
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(
                        onClick = GuestPlayBlockedRegisterAction(onRequestRegister, guestPlayBlockedDialogState),
                    ) { }
                    TextButton(
                        onClick = GuestPlayBlockedLoginAction(onRequestLogin, guestPlayBlockedDialogState),
                    ) { }
                }
            },
            dismissButton = {
                TextButton(onClick = GuestPlayBlockedDismissAction(guestPlayBlockedDialogState)) { }
            },
            title = { },
            text = { },
        )
    }

    // The effect is keyed on the error value. A null or blank error does nothing. A real one is
    // toasted once, then cleared through the holder.
    val playbackErr by appViewModel.playerHolder.playbackError.collectAsState()
    LaunchedEffect(playbackErr) {
        val msg = playbackErr?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        appViewModel.playerHolder.clearPlaybackError()
    }

    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the destination's declared route. All the prefix checks below compare against it.
    val route = backStackEntry?.destination?.route
    val showBottomTabs = !routeHidesMainTabBar(route)
    val currentSong by appViewModel.playerHolder.currentSong.collectAsState()
    // True only when no one is logged in and the current song is limited for guests. The mini
    // player bar uses it to cap seeking at the preview length.
    val guestLimitedPlayback =
        user == null && currentSong.isGuestLimitedOnlinePlayback()

    // Enforces the guest preview. It restarts when the user, the song or the song's local content
    // URI changes. A logged-in user or an unlimited song clears the dialog and ends the effect.
    // Otherwise it polls every 250 ms until cancelled. Once the player is playing at or past
    // GUEST_PREVIEW_MILLIS, it pauses, seeks back to exactly that limit and shows the dialog. If
    // the guest presses play again, the next poll pauses again within about 250 ms.
    LaunchedEffect(user?.id, currentSong?.id, currentSong?.localContentUri) {
        if (user != null) {
            guestPlayBlockedDialog = false
            return@LaunchedEffect
        }
        val s = currentSong
        if (s == null || !s.isGuestLimitedOnlinePlayback()) {
            guestPlayBlockedDialog = false
            return@LaunchedEffect
        }
        delay(250)
        while (true) {
            // The user is read from the flow's current value on each pass, because the captured
            // `user` is fixed at launch. This lets a login during the loop end it.
            if (authViewModel.user.value != null) {
                guestPlayBlockedDialog = false
                break
            }
            val h = appViewModel.playerHolder
            if (h.isPlaying.value && h.currentPosition() >= GUEST_PREVIEW_MILLIS) {
                h.pause()
                h.seekTo(GUEST_PREVIEW_MILLIS)
                guestPlayBlockedDialog = true
            }
            delay(250)
        }
    }

    val isPlaying by appViewModel.playerHolder.isPlaying.collectAsState()
    val repeatMode by appViewModel.playerHolder.repeatMode.collectAsState()
    val playerQueue by appViewModel.playerQueue.collectAsState()
    val miniPlayerHidden by appViewModel.miniPlayerHiddenBySwipe.collectAsState()
    val remoteThemeState = appViewModel.remoteTheme.collectAsState()
    val remoteTheme by remoteThemeState
    val currentVideo by appViewModel.videoPlayerHolder.currentVideo.collectAsState()
    // The mini bars have their own visibility rules beyond the tabs. On the profile tab root the
    // tabs stay but both mini bars are hidden. The audio bar requires that no video is current, so
    // when both media exist only the video bar shows. A swipe-hidden flag hides both.
    val hideMiniPlayersOnImmersiveMediaRoutes = route != null && route.startsWith("video")
    val hideMiniPlayersOnSubpages =
        route == Screen.Profile.route ||
            routeHidesMainTabBar(route)
    val showMiniVideoBar =
        showBottomTabs &&
            !miniPlayerHidden &&
            currentVideo != null &&
            !hideMiniPlayersOnSubpages &&
            !hideMiniPlayersOnImmersiveMediaRoutes
    val showMiniPlayerBar =
        showBottomTabs &&
            !miniPlayerHidden &&
            currentSong != null &&
            !hideMiniPlayersOnSubpages &&
            currentVideo == null
    // This is the bottom padding handed to the robot layer. It is 80 dp, plus 72 dp when either
    // mini bar is visible, giving 152 dp, so the layer clears the bars.
    val systemBarBottomDp = 80.dp
    val miniBarReservedDp = systemBarBottomDp + if (showMiniVideoBar || showMiniPlayerBar) 72.dp else 0.dp

    // 非全螢幕播放器／影片頁時，註冊列表循環換歌處理
    DisposableEffect(route) {
        // Runs on every route change. Outside the full-screen player and video routes, a
        // NextSongNavigation handler is installed on the player holder, so list-loop advancing
        // navigates to the next song. Disposal uses the same holder and handler when the route
        // changes. On full-screen routes no handler is installed from here.
        val isFullscreenPlayer = route != null && route.startsWith("player")
        val isFullscreenVideo = route != null && route.startsWith("video")
        val isFullscreenScreen = isFullscreenPlayer || isFullscreenVideo
        if (!isFullscreenScreen) {
            val holder = appViewModel.playerHolder
            val handler = NextSongNavigation(holder, appViewModel, navController)
            holder.listLoopAdvanceHandler = handler
            ClearListLoopAdvanceHandler(holder, handler)
        } else {
            NoOpDisposable()
        }
    }

    // The bar and rail item colours are identical: primary when selected, onSurfaceVariant
    // otherwise, and a primary indicator at 38% alpha.
    val navBarItemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = MaterialTheme.colorScheme.primary,
        selectedTextColor = MaterialTheme.colorScheme.primary,
        indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.38f),
        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    val navRailItemColors = NavigationRailItemDefaults.colors(
        selectedIconColor = MaterialTheme.colorScheme.primary,
        selectedTextColor = MaterialTheme.colorScheme.primary,
        indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.38f),
        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Box(modifier = Modifier.fillMaxSize()) {
        // In rail layout with tabs hidden, the routes fill the screen with no rail and no mini
        // bars. Otherwise the rail sits on the left, and a column on the right gives the routes
        // the remaining height above the mini bars.
        if (layoutMetrics.useNavigationRail) {
            if (!showBottomTabs) {
                MainNavRoutes(
                    modifier = Modifier.fillMaxSize(),
                    navController = navController,
                    appViewModel = appViewModel,
                    authViewModel = authViewModel,
                    favoriteIds = favoriteIds,
                    remoteTheme = remoteTheme,
                    announcementUnread = announcementUnread,
                    musicRobotViewModel = musicRobotViewModel,
                    robotFloatFabEnabled = robotFloatFabEnabled,
                    onRobotFloatFabEnabledChange = setRobotFloatEnabled,
                    onRequestLogin = onRequestLogin,
                    onRequestRegister = onRequestRegister,
                )
            } else {
                Row(Modifier.fillMaxSize()) {
                    NavigationRail(
                        containerColor = themedGlassSurfaceColor(0.34f),
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ) {
                        mainTabScreens.forEach { screen ->
                            val selected = route == screen.route
                            NavigationRailItem(
                                selected = selected,
                                onClick = { navController.navigateToTab(screen) },
                                icon = { TabBarIconContent(screen, remoteThemeState)() },
                                label = { TabTitleContent(screen)() },
                                colors = navRailItemColors,
                            )
                        }
                    }
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        MainNavRoutes(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            navController = navController,
                            appViewModel = appViewModel,
                            authViewModel = authViewModel,
                            favoriteIds = favoriteIds,
                            remoteTheme = remoteTheme,
                            announcementUnread = announcementUnread,
                            musicRobotViewModel = musicRobotViewModel,
                            robotFloatFabEnabled = robotFloatFabEnabled,
                            onRobotFloatFabEnabledChange = setRobotFloatEnabled,
                            onRequestLogin = onRequestLogin,
                            onRequestRegister = onRequestRegister,
                        )
                        // showMiniVideoBar already required currentVideo to be non-null, so the !!
                        // assertion here matches that check. The same holds for currentSong and
                        // showMiniPlayerBar below.
                        if (showMiniVideoBar) {
                            MainNavMiniVideoBar(
                                navController = navController,
                                model = appViewModel,
                                currentVideo = currentVideo!!,
                            )
                        }
                        // This caps seeking in the mini bar at the guest preview length for
                        // limited online songs.
                        val requireLoginForPlay = guestLimitedPlayback
                        if (showMiniPlayerBar) {
                            MainNavMiniPlayerBar(
                                navController = navController,
                                model = appViewModel,
                                currentSong = currentSong!!,
                                miniQueue = playerQueue,
                                exoPlaying = isPlaying,
                                repeatMode = repeatMode,
                                spectrumLevels = appViewModel.playerHolder.spectrumAnalyzer.levels,
                                onDismissBySwipe = DismissMiniPlayerBySwipeAction(appViewModel),
                                guestOnlineSong = requireLoginForPlay,
                            )
                        }
                    }
                }
            }
        } else {
            // In bottom-bar layout, the Scaffold's bottomBar stacks the mini video bar, the mini
            // audio bar and the NavigationBar. The innerPadding then keeps route content above
            // that whole stack. With tabs hidden, the bottomBar is empty and the content gets the
            // full height.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                containerColor = Color.Transparent,
                bottomBar = {
                    if (showBottomTabs) {
                        Column(Modifier.fillMaxWidth()) {
                            if (showMiniVideoBar) {
                                MainNavMiniVideoBar(
                                    navController = navController,
                                    model = appViewModel,
                                    currentVideo = currentVideo!!,
                                )
                            }
                            val requireLoginForPlay = guestLimitedPlayback
                            if (showMiniPlayerBar) {
                                MainNavMiniPlayerBar(
                                    navController = navController,
                                    model = appViewModel,
                                    currentSong = currentSong!!,
                                    miniQueue = playerQueue,
                                    exoPlaying = isPlaying,
                                    repeatMode = repeatMode,
                                    spectrumLevels = appViewModel.playerHolder.spectrumAnalyzer.levels,
                                    onDismissBySwipe = DismissMiniPlayerBySwipeAction(appViewModel),
                                    guestOnlineSong = requireLoginForPlay,
                                )
                            }
                            NavigationBar(
                                containerColor = themedGlassSurfaceColor(0.34f),
                                contentColor = MaterialTheme.colorScheme.onSurface,
                                tonalElevation = 0.dp,
                            ) {
                                // The bar items are built by NavigationBarItemsContent from the
                                // current route, the colours, the controller and the theme State,
                                // then invoked inside the NavigationBar's RowScope.
                                with(NavigationBarItemsContent(route, navBarItemColors, navController, remoteThemeState)) { invoke() }
                            }
                        }
                    }
                },
            ) { innerPadding ->
                MainNavRoutes(
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                    navController = navController,
                    appViewModel = appViewModel,
                    authViewModel = authViewModel,
                    favoriteIds = favoriteIds,
                    remoteTheme = remoteTheme,
                    announcementUnread = announcementUnread,
                    musicRobotViewModel = musicRobotViewModel,
                    robotFloatFabEnabled = robotFloatFabEnabled,
                    onRobotFloatFabEnabledChange = setRobotFloatEnabled,
                    onRequestLogin = onRequestLogin,
                    onRequestRegister = onRequestRegister,
                )
            }
        }
        // The robot layer appears only where the tabs are visible and the user has enabled it. It
        // is drawn above the layouts at zIndex 8, and its bottom padding comes from
        // miniBarReservedDp.
        if (showBottomTabs && robotFloatFabEnabled) {
            Box(Modifier.fillMaxSize().zIndex(8f)) {
                MusicRobotFloatingLayer(
                    loggedIn = user != null,
                    userId = user?.id,
                    viewModel = musicRobotViewModel,
                    bottomContentPadding = miniBarReservedDp,
                    onRequestLogin = onRequestLogin,
                )
            }
        }
    }
}

/**
 * Switches tabs by popping back to the graph's start destination with the options in
 * PopUpToSaveStateBuilder. launchSingleTop avoids a second copy when the tab is already on top.
 * restoreState brings back state saved earlier for that route.
 */
internal fun NavHostController.navigateToTab(screen: Screen) {
    navigate(screen.route) {
        popUpTo(graph.startDestinationId, PopUpToSaveStateBuilder)
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Screen-level route for one video. One effect loads details and then the play URL, re-running on
 * id change or retry. A second effect starts playback once both have arrived. A confirmation
 * dialog handles paid downloads, and its amount, coin name and visibility live in MutableState
 * objects so the helper actions can write them.
 */
@Composable
fun VideoPlayerRoute(videoId: Int?, appViewModel: AppViewModel, authViewModel: AuthViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val videoState = remember { mutableStateOf<Video?>(null) }
    var video by videoState
    var videoUrl by remember { mutableStateOf<String?>(null) }
    var videoLoadError by remember { mutableStateOf<String?>(null) }
    var videoLoadRetry by remember { mutableIntStateOf(0) }
    val showPayDownloadDialogState = remember { mutableStateOf(false) }
    val showPayDownloadDialog by showPayDownloadDialogState
    val payDownloadAmountState = remember { mutableIntStateOf(0) }
    val payDownloadAmount by payDownloadAmountState
    val payDownloadCoinNameState = remember { mutableStateOf("") }
    val payDownloadCoinName by payDownloadCoinNameState
    val watermarkConfig by appViewModel.watermarkConfig.collectAsState()

    // Each run first resets video, URL and error, so a retry starts from a clean state. Details
    // are fetched before the play URL. Because video is set before the second request, a play-URL
    // failure leaves the details shown with an error. Example: details return 200 and the play
    // request returns 403, so video is set, videoUrl stays null, and the error is the backend
    // message or "HTTP 403".
    LaunchedEffect(videoId, videoLoadRetry) {
        if (videoId == null) {
            video = null
            videoUrl = null
            // A null id never reaches the network; the error is set at once and the start-playback
            // effect below then stops.
            videoLoadError = "无效的视频"
            return@LaunchedEffect
        }
        video = null
        videoUrl = null
        videoLoadError = null
        try {
            val videoResponse = withContext(Dispatchers.IO) { VideoFetch(videoId).fetch() }
            if (!videoResponse.isSuccessful) {
                videoLoadError = videoResponse.backendErrorMessage() ?: "无法加载视频（HTTP ${videoResponse.code()}）"
                return@LaunchedEffect
            }
            val videoBody = videoResponse.body()
            if (videoBody == null) {
                videoLoadError = "未获取到视频信息"
                return@LaunchedEffect
            }
            video = videoBody

            val playResponse = withContext(Dispatchers.IO) { videoPlayerRoutePlayUrl(videoId) }
            if (!playResponse.isSuccessful) {
                videoLoadError = playResponse.backendErrorMessage() ?: "无法获取播放地址（HTTP ${playResponse.code()}）"
                videoUrl = null
                return@LaunchedEffect
            }
            val url = playResponse.body()?.url
            if (url.isNullOrBlank()) {
                videoLoadError = "未返回可播放地址，请稍后再试"
                videoUrl = null
                return@LaunchedEffect
            }
            videoUrl = url
        } catch (e: Exception) {
            // Any exception thrown during either request becomes the load error, using its message
            // when it is non-blank and a fixed fallback otherwise.
            videoLoadError = e.message?.takeIf { it.isNotBlank() } ?: "加载失败，请稍后重试"
        }
    }

    // Start playback once video and URL are loaded, unless this video is already the current one.
    LaunchedEffect(videoId, videoUrl, video?.id, videoLoadError) {
        // Playback starts only with no error, a non-null id, loaded details and a URL. The effect
        // is keyed on all four, so it re-evaluates as each arrives. Comparing against the holder's
        // current video keeps a video reopened from the mini bar from restarting.
        if (videoLoadError != null || videoId == null) return@LaunchedEffect
        val v = video ?: return@LaunchedEffect
        val url = videoUrl ?: return@LaunchedEffect
        val current = appViewModel.videoPlayerHolder.currentVideo.value
        if (current?.id != videoId) {
            appViewModel.startVideoPlayback(v, url)
        }
    }

    // The dialog reads the amount and coin name that PayDownloadCheck wrote. Confirm and dismiss
    // both receive the visibility state object so they can close the dialog.
    if (showPayDownloadDialog) {
        AlertDialog(
            onDismissRequest = PayDialogDismiss(showPayDownloadDialogState),
            title = { Text("确认付费下载") },
            text = { Text("将消耗 $payDownloadAmount $payDownloadCoinName，是否继续？") },
            confirmButton = {
                TextButton(
                    onClick = PayDownloadConfirm(showPayDownloadDialogState, scope, videoState, context, authViewModel)
                ) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = PayDialogDismiss(showPayDownloadDialogState)) {
                    Text("取消")
                }
            }
        )
    }

    // onRetryLoad increments the counter that keys the loading effect, so it re-fetches both
    // details and URL. A pay-download tap does nothing until the details have loaded. The check
    // runs in this composition's scope, so it is cancelled when the route leaves composition.
    VideoPlayerScreen(
        video = video,
        videoUrl = videoUrl,
        videoLoadError = videoLoadError,
        onRetryLoad = { videoLoadRetry++ },
        videoPlayerHolder = appViewModel.videoPlayerHolder,
        onBackClick = onBack,
        onPayDownloadClick = {
            val currentVideo = video ?: return@VideoPlayerScreen
            scope.launch {
                // A paid download fills the dialog with the cost and coin name; confirming it
                // starts the download.
                PayDownloadCheck(
                    context, currentVideo, scope, videoState, authViewModel,
                    payDownloadAmountState, payDownloadCoinNameState, showPayDownloadDialogState,
                )()
            }
        },
        videoWatermark = watermarkConfig?.video
    )
}
