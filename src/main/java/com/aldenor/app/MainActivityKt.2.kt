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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.aldenor.app.prefs.RobotFloatPrefs
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.profile.announcementPlainPreview
import com.aldenor.app.ui.robot.MusicRobotFloatingLayer
import com.aldenor.app.ui.robot.MusicRobotViewModel
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.themedGlassSurfaceColor
import com.aldenor.app.util.isGuestLimitedOnlinePlayback
import kotlinx.coroutines.delay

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
    val robotContext = LocalContext.current
    // The preference is read once for the initial state. The setter writes the preference before
    // the state so the choice survives restarts.
    var robotFloatFabEnabled by remember { mutableStateOf(RobotFloatPrefs.isFloatFabEnabled(robotContext)) }
    val setRobotFloatEnabled = { enabled: Boolean ->
        RobotFloatPrefs.setFloatFabEnabled(robotContext, enabled)
        robotFloatFabEnabled = enabled
    }
    val user by authViewModel.user.collectAsState()

    // Reloads favorites whenever the user id changes, including sign-out to null.
    LaunchedEffect(user?.id) {
        appViewModel.loadFavorites()
    }

    // 0 stands for no user here; the announcement effect and the dismiss calls both use it.
    val announcementLifecycleUserId = user?.id ?: 0
    var guestPlayBlockedDialog by remember { mutableStateOf(false) }
    val announcementLifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the user id. An account switch removes the old observer and registers
    // one bound to the new id.
    DisposableEffect(announcementLifecycleOwner, announcementLifecycleUserId) {
        val uid = announcementLifecycleUserId
        // A uid of 0 or less means no signed-in user, so no announcement checks are registered.
        if (uid <= 0) {
            onDispose { }
        } else {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    appViewModel.checkAnnouncementsForPopup(uid)
                }
            }
            announcementLifecycleOwner.lifecycle.addObserver(observer)
            // Also checks at once when the owner is already resumed at registration, not only on
            // later resumes.
            if (announcementLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                appViewModel.checkAnnouncementsForPopup(uid)
            }
            onDispose { announcementLifecycleOwner.lifecycle.removeObserver(observer) }
        }
    }

    val announcementPopup by appViewModel.announcementDialog.collectAsState()
    val announcementUnread by appViewModel.announcementUnread.collectAsState()
    // Every way of closing the dialog passes the user id. The confirm button also opens the
    // announcements route.
    announcementPopup?.let { ann ->
        AlertDialog(
            onDismissRequest = {
                appViewModel.dismissAnnouncementDialog(announcementLifecycleUserId)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        appViewModel.dismissAnnouncementDialog(announcementLifecycleUserId)
                        navController.navigate("announcements")
                    },
                ) { }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        appViewModel.dismissAnnouncementDialog(announcementLifecycleUserId)
                    },
                ) { }
            },
            title = { Text(ann.title?.trim().orEmpty().ifBlank { "站点公告" }) },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    Text(announcementPlainPreview(ann.content))
                }
            },
        )
    }
    if (guestPlayBlockedDialog) {
        AlertDialog(
            onDismissRequest = { guestPlayBlockedDialog = false },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(
                        onClick = {
                            guestPlayBlockedDialog = false
                            onRequestRegister()
                        },
                    ) { }
                    TextButton(
                        onClick = {
                            guestPlayBlockedDialog = false
                            onRequestLogin()
                        },
                    ) { }
                }
            },
            dismissButton = {
                TextButton(onClick = { guestPlayBlockedDialog = false }) { }
            },
            title = { },
            text = { },
        )
    }

    val playbackErr by appViewModel.playerHolder.playbackError.collectAsState()
    // Toasts a non-blank error, then clears it. Clearing lets a later, identical message change
    // the state again and show again.
    LaunchedEffect(playbackErr) {
        val msg = playbackErr?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        Toast.makeText(robotContext, msg, Toast.LENGTH_LONG).show()
        appViewModel.playerHolder.clearPlaybackError()
    }

    val backStackEntry by navController.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route
    // One route flag decides both the tab bar and the mini bars, and it also gates the robot
    // layer.
    val showBottomTabs = !routeHidesMainTabBar(route)
    val currentSongForGuest by appViewModel.playerHolder.currentSong.collectAsState()
    val guestLimitedPlayback =
        user == null && isGuestLimitedOnlinePlayback(currentSongForGuest)

    // Caps guest playback of limited online songs at 35 000 ms (35 s). It restarts when the user
    // id, the song id or its local content URI changes. A signed-in user or a song outside the
    // limit closes the dialog and ends the effect.
    LaunchedEffect(user?.id, currentSongForGuest?.id, currentSongForGuest?.localContentUri) {
        if (user != null) {
            guestPlayBlockedDialog = false
            return@LaunchedEffect
        }
        val s = currentSongForGuest
        if (s == null || !isGuestLimitedOnlinePlayback(s)) {
            guestPlayBlockedDialog = false
            return@LaunchedEffect
        }
        // The first check runs 250 ms after the effect starts, and then every 250 ms.
        delay(250)
        while (true) {
            // Reads the live user value because the captured `user` in this loop is fixed for the
            // life of the effect. A login during playback ends the loop without waiting for
            // recomposition.
            if (authViewModel.user.value != null) {
                guestPlayBlockedDialog = false
                break
            }
            val h = appViewModel.playerHolder
            // Only acts while playing. After the pause this branch stays idle until playback
            // resumes, and then the next tick pauses again.
            if (h.isPlaying.value && h.currentPosition() >= 35_000L) {
                h.pause()
                // Seeks back to exactly 35 000 ms so the position never rests past the guest
                // limit.
                h.seekTo(35_000L)
                guestPlayBlockedDialog = true
            }
            delay(250)
        }
    }

    val isPlaying by appViewModel.playerHolder.isPlaying.collectAsState()
    val repeatMode by appViewModel.playerHolder.repeatMode.collectAsState()
    val playerQueue by appViewModel.playerQueue.collectAsState()
    val miniPlayerHidden by appViewModel.miniPlayerHiddenBySwipe.collectAsState()
    val remoteTheme by appViewModel.remoteTheme.collectAsState()
    val currentVideo by appViewModel.videoPlayerHolder.currentVideo.collectAsState()
    // Any route starting with "video" hides the mini video bar.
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
    // The song mini bar is never shown while a video is current, so the video bar takes its place.
    val showMiniPlayerBar =
        showBottomTabs &&
            !miniPlayerHidden &&
            currentSongForGuest != null &&
            !hideMiniPlayersOnSubpages &&
            currentVideo == null
    val systemBarBottomDp = 80.dp
    // Bottom space for the robot layer, for example 80 + 72 = 152 dp with a mini bar and 80 dp
    // without.
    val miniBarReservedDp = systemBarBottomDp + if (showMiniVideoBar || showMiniPlayerBar) 72.dp else 0.dp

    // 非全螢幕播放器／影片頁時，註冊列表循環換歌處理
    DisposableEffect(route) {
        // The list-loop advance handler is only installed off the fullscreen "player" and "video"
        // routes. On those routes no handler is set here.
        val isFullscreenPlayer = route != null && route.startsWith("player")
        val isFullscreenVidea = route != null && route.startsWith("video")
        val isFullscreenScreen = isFullscreenPlayer || isFullscreenVidea
        if (!isFullscreenScreen) {
            val holder = appViewModel.playerHolder
            holder.setListLoopAdvanceHandler {
                mainNavListLoopAdvance(holder, appViewModel, navController)
            }
            // Leaving a non-fullscreen route clears the handler, so a stale handler never outlives
            // its route.
            onDispose { holder.setListLoopAdvanceHandler(null) }
        } else {
            onDispose { }
        }
    }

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
        // On a rail layout with tabs hidden, the routes fill the screen and no mini bars are
        // drawn.
        if (layoutMetrics.useNavigationRail) {
            if (!showBottomTabs) {
                MainNavRoutes(
                    modifier = Modifier.fillMaxSize(),
                    navController = navController,
                    viewModel = appViewModel,
                    authViewModel = authViewModel,
                    favoriteIds = favoriteIds,
                    remoteAppTheme = remoteTheme,
                    announcementUnread = announcementUnread,
                    robotViewModel = musicRobotViewModel,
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
                                icon = { MainNavRailItemIcon(screen, remoteTheme) },
                                label = { MainNavRailItemLabel(screen) },
                                colors = navRailItemColors,
                            )
                        }
                    }
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        MainNavRoutes(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            navController = navController,
                            viewModel = appViewModel,
                            authViewModel = authViewModel,
                            favoriteIds = favoriteIds,
                            remoteAppTheme = remoteTheme,
                            announcementUnread = announcementUnread,
                            robotViewModel = musicRobotViewModel,
                            robotFloatFabEnabled = robotFloatFabEnabled,
                            onRobotFloatFabEnabledChange = setRobotFloatEnabled,
                            onRequestLogin = onRequestLogin,
                            onRequestRegister = onRequestRegister,
                        )
                        if (showMiniVideoBar) {
                            MainNavMiniVideoBar(
                                navController = navController,
                                viewModel = appViewModel,
                                video = currentVideo!!,
                            )
                        }
                        // True only for a guest on limited online playback, which lets the mini
                        // bar require login.
                        val requireLoginForPlay = guestLimitedPlayback
                        if (showMiniPlayerBar) {
                            MainNavMiniPlayerBar(
                                navController = navController,
                                viewModel = appViewModel,
                                song = currentSongForGuest!!,
                                playerQueue = playerQueue,
                                isPlaying = isPlaying,
                                repeatMode = repeatMode,
                                spectrumLevels = appViewModel.playerHolder.spectrumAnalyzer.levels,
                                onDismissSwipe = { appViewModel.dismissMiniPlayerBySwipe() },
                                guestMustLoginToPlay = requireLoginForPlay,
                            )
                        }
                    }
                }
            }
        } else {
            // A transparent container keeps the themed background visible behind the routes.
            // innerPadding keeps content clear of the bottom bar stack.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                containerColor = Color.Transparent,
                bottomBar = {
                    if (showBottomTabs) {
                        Column(Modifier.fillMaxWidth()) {
                            if (showMiniVideoBar) {
                                MainNavMiniVideoBar(
                                    navController = navController,
                                    viewModel = appViewModel,
                                    video = currentVideo!!,
                                )
                            }
                            val requireLoginForPlay = guestLimitedPlayback
                            if (showMiniPlayerBar) {
                                MainNavMiniPlayerBar(
                                    navController = navController,
                                    viewModel = appViewModel,
                                    song = currentSongForGuest!!,
                                    playerQueue = playerQueue,
                                    isPlaying = isPlaying,
                                    repeatMode = repeatMode,
                                    spectrumLevels = appViewModel.playerHolder.spectrumAnalyzer.levels,
                                    onDismissSwipe = { appViewModel.dismissMiniPlayerBySwipe() },
                                    guestMustLoginToPlay = requireLoginForPlay,
                                )
                            }
                            NavigationBar(
                                containerColor = themedGlassSurfaceColor(0.34f),
                                contentColor = MaterialTheme.colorScheme.onSurface,
                                tonalElevation = 0.dp,
                            ) {
                                mainTabScreens.forEach { screen ->
                                    val selected = route == screen.route
                                    NavigationBarItem(
                                        selected = selected,
                                        onClick = { navController.navigateToTab(screen) },
                                        icon = { MainNavBarItemIcon(screen, remoteTheme) },
                                        label = { MainNavBarItemLabel(screen) },
                                        colors = navBarItemColors,
                                    )
                                }
                            }
                        }
                    }
                },
            ) { innerPadding ->
                MainNavRoutes(
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                    navController = navController,
                    viewModel = appViewModel,
                    authViewModel = authViewModel,
                    favoriteIds = favoriteIds,
                    remoteAppTheme = remoteTheme,
                    announcementUnread = announcementUnread,
                    robotViewModel = musicRobotViewModel,
                    robotFloatFabEnabled = robotFloatFabEnabled,
                    onRobotFloatFabEnabledChange = setRobotFloatEnabled,
                    onRequestLogin = onRequestLogin,
                    onRequestRegister = onRequestRegister,
                )
            }
        }
        // The robot layer is drawn only where tabs show and the user has enabled the floating
        // button. zIndex 8 keeps it above the nav content.
        if (showBottomTabs && robotFloatFabEnabled) {
            Box(Modifier.fillMaxSize().zIndex(8f)) {
                val hasUser = user != null
                val robotUserId = user?.id
                MusicRobotFloatingLayer(
                    showRobotComposer = hasUser,
                    userId = robotUserId,
                    robotViewModel = musicRobotViewModel,
                    bottomChromeReservedDp = miniBarReservedDp,
                    onRequestLogin = onRequestLogin,
                )
            }
        }
    }
}

/**
 * Switches tabs by popping back to the graph start destination. This stops the back stack from
 * growing with each tab tap.
 */
private fun androidx.navigation.NavHostController.navigateToTab(screen: Screen) {
    navigate(screen.route) {
        popUpTo(graph.startDestinationId) { }
        // Tapping the current tab again does not push a second copy of it.
        launchSingleTop = true
        restoreState = true
    }
}
