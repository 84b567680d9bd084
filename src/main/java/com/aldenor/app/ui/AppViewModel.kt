/*
 * Holds the app's shared UI state for the audio player, the video player, the remote theme, the
 * watermark settings, announcements and favorites, all exposed as read-only StateFlows. Network
 * calls run in viewModelScope with the request on Dispatchers.IO, and the flows are updated only
 * after a successful response. Exceptions are swallowed, so the previous values stay in place.
 * Announcement state uses two private fields: the user whose popup is pending, and the highest id
 * from the last fetch, which later becomes the acknowledged progress in AnnouncementPrefs. Both
 * players are released in onCleared.
 */
package com.aldenor.app.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldenor.app.api.ApiClient
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.models.Announcement
import com.aldenor.app.models.Song
import com.aldenor.app.models.Theme
import com.aldenor.app.models.Video
import com.aldenor.app.models.WatermarkConfigResponse
import com.aldenor.app.player.PlayerHolder
import com.aldenor.app.player.VideoPlayerHolder
import com.aldenor.app.prefs.AnnouncementPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Audio player. loadWatermarkConfig passes its song watermark here, and the video methods
     * pause it and suppress or restore its notification.
     */
    val playerHolder = PlayerHolder(application)

    /** 独立视频播放器，与音频 [playerHolder] 互斥。 */
    val videoPlayerHolder: VideoPlayerHolder = VideoPlayerHolder(application)

    /**
     * Set true by dismissMiniPlayerBySwipe and reset to false by restoreMiniPlayerAfterPlay.
     */
    private val _miniPlayerHiddenBySwipe = MutableStateFlow(false)
    val miniPlayerHiddenBySwipe: StateFlow<Boolean> = _miniPlayerHiddenBySwipe.asStateFlow()

    /**
     * Song ids the user has favorited. It is replaced wholesale by loadFavorites and changed one
     * id at a time by toggleFavorite, only after the server accepts the change.
     */
    private val _favoriteIds = MutableStateFlow<Set<Int>>(emptySet())
    val favoriteIds: StateFlow<Set<Int>> = _favoriteIds.asStateFlow()

    private val _remoteTheme = MutableStateFlow<Theme?>(null)
    val remoteTheme: StateFlow<Theme?> = _remoteTheme.asStateFlow()

    /** 远程水印配置；其中 [WatermarkConfigResponse.song] 用作播放器水印。 */
    private val _watermarkConfig = MutableStateFlow<WatermarkConfigResponse?>(null)
    val watermarkConfig: StateFlow<WatermarkConfigResponse?> = _watermarkConfig.asStateFlow()

    /** 待弹出的公告；为 null 时不显示弹窗。 */
    private val _announcementDialog = MutableStateFlow<Announcement?>(null)
    val announcementDialog: StateFlow<Announcement?> = _announcementDialog.asStateFlow()

    /** 最近一次拉取后是否仍有未确认的公告（与 [AnnouncementPrefs] 中确认进度比较）。 */
    private val _announcementUnread = MutableStateFlow(false)
    val announcementUnread: StateFlow<Boolean> = _announcementUnread.asStateFlow()

    /**
     * Id of the user the pending popup belongs to. 0 means none yet, and a change of user clears
     * the dialog.
     */
    private var announcementsLoadedUserId = 0

    /** 上次拉取公告时的列表最大 id；关闭弹窗时以此为「已确认到的进度」。 */
    private var lastAnnouncementsFetchMaxId = 0

    private val _playerQueue = MutableStateFlow<List<Song>>(emptyList())
    val playerQueue: StateFlow<List<Song>> = _playerQueue.asStateFlow()

    fun dismissMiniPlayerBySwipe() {
        _miniPlayerHiddenBySwipe.value = true
    }

    fun restoreMiniPlayerAfterPlay() {
        _miniPlayerHiddenBySwipe.value = false
    }

    /** 按歌曲 id 去重，保留首次出现的顺序；用 [HashSet] 在 O(n) 内完成。 */
    fun setPlayerQueue(songs: List<Song>) {
        // Example: songs with ids 3, 5, 3, 7 give a queue of 3, 5, 7, because the second 3 fails
        // seen.add.
        val seen = HashSet<Int>()
        val out = ArrayList<Song>()
        for (s in songs) {
            if (seen.add(s.id)) out.add(s)
        }
        _playerQueue.value = out
    }

    /**
     * 暂停音频并隐藏音频通知，再播放视频。
     */
    fun startVideoPlayback(video: Video, url: String) {
        // The audio is paused and its notification hidden before the video starts, so only one
        // player and one notification are active at a time.
        playerHolder.pause()
        playerHolder.suppressMediaNotification()
        videoPlayerHolder.play(video, url)
    }

    /** 停止视频并恢复音频通知。 */
    fun stopVideoForAudio() {
        videoPlayerHolder.stopAndClear()
        playerHolder.restoreMediaNotificationIfPossible()
    }

    fun loadRemoteTheme() {
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    ApiClient.api.theme("app")
                }
                // On a non-success code the theme is left unchanged. A success with no body sets
                // the theme to null.
                if (r.isSuccessful) _remoteTheme.value = r.body()
            } catch (_: Exception) {
                // 静默：拉取失败时保留当前主题
            }
        }
    }

    fun loadWatermarkConfig() {
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    ApiClient.api.watermarkConfig()
                }
                if (r.isSuccessful) {
                    val body = r.body()
                    _watermarkConfig.value = body
                    // Passes only the song part of the config, which is null when the body is
                    // null.
                    playerHolder.setSongWatermarkConfig(body?.song)
                }
            } catch (_: Exception) {
            }
        }
    }

    /** 非空时覆盖当前远程主题。 */
    fun applyRemoteTheme(t: Theme?) {
        if (t != null) _remoteTheme.value = t
    }

    /**
     * 拉取公告列表，筛出高于 [AnnouncementPrefs] 已确认进度的条目；存在未确认公告时
     * 将其中 id 最大的一条放入 [announcementDialog]（已有弹窗时不替换），并更新 [announcementUnread]。
     * 拉取失败时不清除已展示的弹窗。
     */
    fun checkAnnouncementsForPopup(userId: Int) {
        // Non-positive ids mean no logged-in user, so nothing is fetched and no state changes.
        if (userId <= 0) return
        // On a user switch the old user's pending popup is dropped before fetching, so it cannot
        // be shown to the new user.
        if (announcementsLoadedUserId != userId) {
            announcementsLoadedUserId = userId
            _announcementDialog.value = null
        }
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    ApiClient.api.announcements()
                }
                if (!r.isSuccessful) {
                    return@launch
                }
                val list = r.body()?.announcements ?: emptyList()
                if (list.isEmpty()) {
                    // Resetting the max to 0 makes a later dismiss write no progress.
                    lastAnnouncementsFetchMaxId = 0
                    _announcementUnread.value = false
                    return@launch
                }
                // Example: ids 2, 9, 4 with acked 4 give a fetch max of 9, unread true, and the
                // popup shows announcement 9.
                lastAnnouncementsFetchMaxId = list.maxOf { it.id }
                val acked = AnnouncementPrefs.getLastAckMaxId(getApplication(), userId)
                val hasUnread = list.any { it.id > acked }
                _announcementUnread.value = hasUnread
                if (!hasUnread) {
                    return@launch
                }
                val highest = list.filter { it.id > acked }.maxByOrNull { it.id }
                // An already visible dialog is kept, so a refetch does not swap the popup under
                // the user.
                if (highest != null && _announcementDialog.value == null) {
                    _announcementDialog.value = highest
                }
            } catch (_: Exception) {}
        }
    }

    /** 关闭弹窗，并以上次拉取的列表最大 id 写入已确认进度。 */
    fun dismissAnnouncementDialog(userId: Int) {
        _announcementDialog.value = null
        // Acknowledges up to the highest fetched id, not just the shown one, so every announcement
        // from that fetch counts as read.
        acknowledgeAnnouncementsUpToFetchedMax(userId)
    }

    /** 重新拉取公告列表，以其中最大 id 写入已确认进度，并清除未读标记与弹窗。 */
    fun markAnnouncementsVisited(userId: Int) {
        viewModelScope.launch {
            acknowledgeAnnouncementsFromNetwork(userId)
        }
    }

    /** 用上次拉取的列表最大 id 记为已确认（关闭弹窗时调用）。 */
    private fun acknowledgeAnnouncementsUpToFetchedMax(userId: Int) {
        // The unread flag is cleared even when no progress can be stored.
        if (userId <= 0 || lastAnnouncementsFetchMaxId <= 0) {
            _announcementUnread.value = false
            return
        }
        AnnouncementPrefs.setLastAckMaxId(getApplication(), userId, lastAnnouncementsFetchMaxId)
        _announcementUnread.value = false
    }

    private suspend fun acknowledgeAnnouncementsFromNetwork(userId: Int) {
        if (userId <= 0) return
        try {
            val r = withContext(Dispatchers.IO) {
                ApiClient.api.announcements()
            }
            if (!r.isSuccessful) return
            val list = r.body()?.announcements ?: emptyList()
            // An empty or missing list returns here, leaving the stored progress, unread flag and
            // dialog unchanged.
            val max = list.maxOfOrNull { it.id } ?: return
            lastAnnouncementsFetchMaxId = max
            AnnouncementPrefs.setLastAckMaxId(getApplication(), userId, max)
            _announcementUnread.value = false
            _announcementDialog.value = null
        } catch (_: Exception) {}
    }

    fun loadFavorites() {
        viewModelScope.launch {
            try {
                val token = AuthTokenStore.token
                // With no token the favorites are cleared locally without a request.
                if (token.isEmpty()) {
                    _favoriteIds.value = emptySet()
                    return@launch
                }
                val r = withContext(Dispatchers.IO) {
                    ApiClient.api.favorites()
                }
                if (r.isSuccessful) {
                    val list = r.body()?.songs ?: emptyList()
                    _favoriteIds.value = list.map { it.id }.toSet()
                } else if (r.code() == 401) {
                    _favoriteIds.value = emptySet()
                }
            } catch (_: Exception) {
            }
        }
    }

    fun toggleFavorite(song: Song, onResult: (Boolean) -> Unit = {}) {
        val token = AuthTokenStore.token
        if (token.isEmpty()) {
            // Shown on the caller's thread before any coroutine is launched. No request is made.
            Toast.makeText(getApplication(), "请先登录后再使用收藏", Toast.LENGTH_SHORT).show()
            return
        }
        viewModelScope.launch {
            // The add-or-remove choice is read from the current set when the coroutine starts. A
            // quick double tap can read the same state twice.
            val alreadyFav = _favoriteIds.value.contains(song.id)
            try {
                val r = if (alreadyFav) {
                    withContext(Dispatchers.IO) {
                        ApiClient.api.removeFavorite(song.id)
                    }
                } else {
                    withContext(Dispatchers.IO) {
                        ApiClient.api.addFavorite(song.id)
                    }
                }
                if (r.isSuccessful) {
                    // The set changes only after success, and onResult receives the new state,
                    // true when added. On failure or exception onResult is not called.
                    _favoriteIds.value = if (alreadyFav) _favoriteIds.value - song.id else _favoriteIds.value + song.id
                    onResult(!alreadyFav)
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun onCleared() {
        // Releases the video player first, then the audio player, before the base cleanup.
        videoPlayerHolder.release()
        playerHolder.release()
        super.onCleared()
    }
}
