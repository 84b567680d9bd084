package com.aldenor.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.Video
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.mv.VideoPlayerScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the video and its play URL for videoId, starts playback once both exist, and runs the
 * paid-download flow with a confirmation dialog.
 */
@Composable
fun VideoPlayerRoute(videoId: Int?, appViewModel: AppViewModel, authViewModel: AuthViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var video by remember { mutableStateOf<Video?>(null) }
    var videoUrl by remember { mutableStateOf<String?>(null) }
    var videoLoadError by remember { mutableStateOf<String?>(null) }
    // Only used as an effect key, so incrementing it re-runs the load for the same videoId.
    var videoLoadRetry by remember { mutableIntStateOf(0) }
    var showPayDownloadDialog by remember { mutableStateOf(false) }
    var payDownloadAmount by remember { mutableIntStateOf(0) }
    var payDownloadCoinName by remember { mutableStateOf("") }
    val watermarkConfig by appViewModel.watermarkConfig.collectAsState()

    // A change to either key cancels the running load and starts a new one.
    LaunchedEffect(videoId, videoLoadRetry) {
        if (videoId == null) {
            video = null
            videoUrl = null
            videoLoadError = "无效的视频"
            return@LaunchedEffect
        }
        // Clears the previous result first, so a retry or a new id never shows the old video or
        // URL next to the new request.
        video = null
        videoUrl = null
        videoLoadError = null
        try {
            val videoResponse = withContext(Dispatchers.IO) { videoApi.getVideo(videoId) }
            if (!videoResponse.isSuccessful) {
                videoLoadError = videoResponse.backendErrorMessage() ?: "无法加载视频（HTTP ${videoResponse.code()}）"
                return@LaunchedEffect
            }
            val videoBody = videoResponse.body()
            if (videoBody == null) {
                videoLoadError = "未获取到视频信息"
                return@LaunchedEffect
            }
            // Set before the play URL request, so details can show even when that request fails.
            video = videoBody

            val playResponse = withContext(Dispatchers.IO) { videoApi.getVideoPlayUrl(videoId) }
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
            videoLoadError = e.message?.takeIf { it.isNotBlank() } ?: "加载失败，请稍后重试"
        }
    }

    // Start playback once video and URL are loaded, unless this video is already the current one.
    LaunchedEffect(videoId, videoUrl, video?.id, videoLoadError) {
        if (videoLoadError != null || videoId == null) return@LaunchedEffect
        val v = video ?: return@LaunchedEffect
        val url = videoUrl ?: return@LaunchedEffect
        val current = appViewModel.videoPlayerHolder.currentVideo.value
        // Compares ids only, so coming back to a video that is already playing does not restart
        // it.
        if (current?.id != videoId) {
            appViewModel.startVideoPlayback(v, url)
        }
    }

    if (showPayDownloadDialog) {
        AlertDialog(
            onDismissRequest = { showPayDownloadDialog = false },
            title = { Text("确认付费下载") },
            text = { Text("将消耗 $payDownloadAmount $payDownloadCoinName，是否继续？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPayDownloadDialog = false
                        scope.launch {
                            // Called without onConfirmRequired, unlike the first click, because
                            // the user has just confirmed.
                            payDownload(
                                context = context,
                                video = video,
                                scope = scope,
                                onVideoUpdated = { video = it },
                                authViewModel = authViewModel
                            )
                        }
                    }
                ) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showPayDownloadDialog = false }) {
                    Text("取消")
                }
            }
        )
    }

    // watermarkConfig is null until the view model provides one, so no video watermark config is
    // passed before then.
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
                // Passing onConfirmRequired lets payDownload hand back the cost and coin name,
                // which fill the dialog; confirming it calls payDownload again.
                payDownload(
                    context = context,
                    video = currentVideo,
                    scope = scope,
                    onVideoUpdated = { video = it },
                    authViewModel = authViewModel,
                    onConfirmRequired = { amount, coinName ->
                        payDownloadAmount = amount
                        payDownloadCoinName = coinName
                        showPayDownloadDialog = true
                    }
                )
            }
        },
        watermarkConfig = watermarkConfig?.video
    )
}
