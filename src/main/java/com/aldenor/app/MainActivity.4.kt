package com.aldenor.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import com.aldenor.app.models.Announcement
import com.aldenor.app.models.MeUser
import com.aldenor.app.models.Song
import com.aldenor.app.models.Theme
import com.aldenor.app.models.Video
import com.aldenor.app.models.WatermarkConfigResponse
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.util.VideoDownloadHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These accessors only read a Compose state holder; a read made during composition subscribes that
 * composable to later changes.
 */
private fun videoPlayerVideo(state: State<Video?>): Video? = state.value

private fun videoPlayerTitle(state: State<String>): String = state.value

private fun videoPlayerUrl(state: State<String?>): String? = state.value

private fun videoPlayerIndex(state: MutableIntState): Int = state.intValue

private fun videoPlayerFlag(state: State<Boolean>): Boolean = state.value

private fun setVideoPlayerFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun videoPlayerProgress(state: MutableIntState): Int = state.intValue

private fun videoPlayerCover(state: State<String?>): String? = state.value

// -------------------- Navigation helpers --------------------

private val navigateToPlayerOptions: NavOptionsBuilder.() -> Unit = {
    launchSingleTop = true
}

// Enqueues the current video for download; on success the auth state is refreshed after a short delay.
private fun runVideoDownload(
    scope: CoroutineScope,
    state: MutableState<Video?>,
    context: Context,
    authViewModel: AuthViewModel
) {
    // With no current video this returns silently: nothing is enqueued and no toast is shown.
    val v = videoPlayerVideo(state) ?: return
    scope.launch {
        // A null title is passed as an empty string; a null result means the enqueue succeeded,
        // otherwise it is the error text.
        val err = VideoDownloadHelper.enqueue(context, v.id, v.title ?: "")
        Toast.makeText(context, err ?: "已开始下载", Toast.LENGTH_SHORT).show()
        if (err == null) {
            // If the scope is cancelled during this 2.5 s wait, checkAuth is skipped.
            delay(2500)
            authViewModel.checkAuth()
        }
    }
}

/**
 * launchSingleTop stops a second player entry from stacking when the player is already on top of
 * the back stack.
 */
private fun navigateToPlayer(navController: NavHostController, songId: Int) {
    navController.navigate("player/$songId", navigateToPlayerOptions)
}

/**
 * Clears the mini player and stops any playing video before the queue changes, so audio and video
 * never play together.
 */
private fun playSong(navController: NavHostController, appViewModel: AppViewModel, song: Song, queue: List<Song>? = null) {
    appViewModel.restoreMiniPlayerAfterPlay()
    appViewModel.stopVideoForAudio()
    when {
        // The given queue is kept only if it holds the chosen song, e.g. queue [A, B, C] with song
        // B keeps all three, while song D or a null or empty queue plays [D] alone.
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
 * Writing a state value schedules recomposition of every composable that read it.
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

private fun playerRouteUser(state: State<MeUser?>): MeUser? = state.value

private fun playerRouteFlag(state: State<Boolean>): Boolean = state.value

private fun playerRouteCount(state: State<Int>): Int = state.value

private fun playerRouteDuration(state: State<Int>): Int = state.value

private fun playerRouteQueue(state: State<List<Song>>): List<Song> = state.value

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

private fun videoPlayerWatermark(state: State<WatermarkConfigResponse>): WatermarkConfigResponse = state.value
