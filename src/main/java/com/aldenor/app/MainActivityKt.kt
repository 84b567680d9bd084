package com.aldenor.app

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.aldenor.app.models.Song
import com.aldenor.app.models.Theme
import com.aldenor.app.models.Video
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.mv.FloatingVideoPlayerBar
import com.aldenor.app.ui.player.FloatingPlayerBar
import com.aldenor.app.ui.theme.themeUploadUrl
import kotlinx.coroutines.flow.StateFlow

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
 * A null route, before the nav graph has a destination, keeps the bar visible. Prefix checks cover
 * routes with arguments, such as "profile_announcement/{id}", which the exact-match set cannot.
 * Any route starting with "player" or "video" hides the bar.
 */
private fun routeHidesMainTabBar(route: String?): Boolean {
    if (route == null) return false
    if (route.startsWith("player") || route.startsWith("video")) return true
    if (route.startsWith("profile_announcement/")) return true
    if (route.startsWith("profile_musician_song/")) return true
    return route in profileSubRoutesNoBottomBar
}

@Composable
internal fun MainTabBarIcon(
    screen: Screen,
    remoteTheme: Theme?,
) {
    val context = LocalContext.current
    // Keyed on logoPath so the URL is rebuilt only when the theme's logo path changes, not on
    // every recomposition.
    val logoUrl = remember(remoteTheme?.logoPath) { themeUploadUrl(remoteTheme?.logoPath) }
    val tint = LocalContentColor.current
    // The home tab shows the theme logo when one is configured
    if (screen == Screen.Home && logoUrl != null && logoUrl.isNotBlank()) {
        // The logo is tinted with the current content color, so it matches the look of the vector
        // icons on the other tabs.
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
    // This is -1 when the current song is not in the queue. Both skip flags are then false, and
    // the prev/next handlers do nothing.
    val qIdx = miniQueue.indexOfFirst { it.id == currentSong.id }
    val canMiniPlayerSkipPrev = miniQueue.size > 1 && qIdx > 0
    // Next is allowed only before the last index. With 3 songs, indexes 0 and 1 can skip forward
    // and index 2 cannot.
    val canMiniPlayerSkipNext = miniQueue.size > 1 && qIdx in 0 until miniQueue.lastIndex
    val holder = model.playerHolder
    FloatingPlayerBar(
        currentSong = currentSong,
        isPlaying = exoPlaying,
        repeatMode = repeatMode,
        spectrumLevels = spectrumLevels,
        canMiniPlayerSkipPrev = canMiniPlayerSkipPrev,
        canMiniPlayerSkipNext = canMiniPlayerSkipNext,
        getCurrentPosition = { holder.currentPosition() },
        getDuration = { holder.duration() },
        onExpandPlayer = { navigateToPlayer(navController, currentSong.id) },
        onTogglePlayPause = { holder.togglePlayPause() },
        onPrevious = {
            if (qIdx > 0) {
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
        onSeekTo = { pos ->
            // Guests can only seek within the preview part of an online song
            val p = if (guestOnlineSong) pos.coerceAtMost(35_000L) else pos
            holder.seekTo(p)
        },
        onCycleRepeatMode = { holder.cycleRepeatMode() },
        onDismissBySwipe = onDismissBySwipe,
    )
}

@Composable
private fun MainNavMiniVideoBar(
    navController: NavHostController,
    model: AppViewModel,
    currentVideo: Video,
) {
    val holder = model.videoPlayerHolder
    // Collected as state so the bar's play/pause icon recomposes when the video player starts or
    // stops.
    val videoExoPlaying by holder.isPlaying.collectAsState()
    val watermarkState by model.watermarkConfig.collectAsState()
    FloatingVideoPlayerBar(
        currentVideo = currentVideo,
        player = holder.player(),
        isPlaying = videoExoPlaying,
        getCurrentPosition = { holder.currentPosition() },
        getDuration = { holder.duration() },
        onExpandPlayer = {
            navController.navigate("video/${currentVideo.id}") {
                // Avoids pushing a second copy of the video destination when it is already on top
                // of the back stack.
                launchSingleTop = true
            }
        },
        onTogglePlayPause = { holder.togglePlayPause() },
        onSeekTo = { holder.seekTo(it) },
        onDismissBySwipe = { model.dismissMiniPlayerBySwipe() },
        watermarkLayer = watermarkState?.video,
    )
}
