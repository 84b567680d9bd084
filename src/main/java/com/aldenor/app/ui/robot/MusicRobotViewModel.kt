/*
 * Keeps the state of a robot panel with a notifications tab and a chat tab, fetched through
 * ApiClient and exposed as a StateFlow of MusicRobotUiState plus a separate one-message toast
 * flow. startPollingWhenLoggedIn resets the change-tracking counters and starts two repeating
 * loops. One loads notifications every NOTIFY_MS and the other loads chat every CHAT_MS, and each
 * compares fresh results with the last seen unread count or message id to decide whether to raise
 * a toast. Refresh, mark-read and send reuse the same private loaders with toasts off, so only the
 * loops can toast. stopPolling cancels the loops and resets everything to defaults.
 */
package com.aldenor.app.ui.robot

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.RobotSendRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicRobotViewModel : ViewModel() {

    /**
     * Both values are pauses in milliseconds taken after a load finishes, so the real period is
     * the delay plus the request time.
     */
    companion object {
        private const val NOTIFY_MS = 60_000L
        private const val CHAT_MS = 8_000L
    }

    private val _ui = MutableStateFlow(MusicRobotUiState())
    val ui: StateFlow<MusicRobotUiState> = _ui.asStateFlow()

    /**
     * Holds at most one pending message, and a newer toast overwrites one not yet consumed;
     * clearing it to null lets the same text be emitted again later.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private var pollNotifyJob: Job? = null
    private var pollChatJob: Job? = null

    /**
     * Stays false until the first successful notification load, so the unread count found at login
     * never triggers a toast.
     */
    private var notifyBaseline = false
    private var lastUnread = 0
    private var lastChatMaxId = 0
    private var lastChatCount = 0

    /**
     * Only loadChatInternal reads these, to decide whether a new chat reply deserves a toast.
     */
    var panelOpen: Boolean = false
    var activeTab: MusicRobotTab = MusicRobotTab.Notify

    fun consumeToast() {
        _toast.value = null
    }

    fun onPanelOpenChange(open: Boolean) {
        panelOpen = open
    }

    fun onTabChange(tab: MusicRobotTab) {
        activeTab = tab
    }

    fun startPollingWhenLoggedIn() {
        // Cancelling first means a repeated call replaces the loops instead of running duplicates.
        pollNotifyJob?.cancel()
        pollChatJob?.cancel()
        notifyBaseline = false
        lastUnread = 0
        lastChatMaxId = 0
        lastChatCount = 0

        pollNotifyJob = viewModelScope.launch {
            while (isActive) {
                loadNotificationsInternal(toastOnNew = true)
                delay(NOTIFY_MS)
            }
        }
        pollChatJob = viewModelScope.launch {
            while (isActive) {
                loadChatInternal(toastOnNewReply = true)
                delay(CHAT_MS)
            }
        }
        // This one-off load runs alongside the loops' first iterations, with toasts off.
        viewModelScope.launch {
            loadNotificationsInternal(false)
            loadChatInternal(false)
        }
    }

    fun stopPolling() {
        pollNotifyJob?.cancel()
        pollChatJob?.cancel()
        pollNotifyJob = null
        pollChatJob = null
        // Replacing the whole state clears lists, counts, errors and loading flags at once.
        _ui.value = MusicRobotUiState()
        notifyBaseline = false
        lastUnread = 0
        lastChatMaxId = 0
        lastChatCount = 0
    }

    fun refreshNotifications() {
        viewModelScope.launch { loadNotificationsInternal(false) }
    }

    fun refreshChat() {
        viewModelScope.launch { loadChatInternal(false) }
    }

    private suspend fun loadNotificationsInternal(toastOnNew: Boolean) {
        _ui.value = _ui.value.copy(notifyLoading = true)
        try {
            val res = withContext(Dispatchers.IO) { ApiClient.api.robotNotifications() }
            if (!res.isSuccessful) {
                _ui.value = _ui.value.copy(notifyLoading = false)
                return
            }
            val body = res.body() ?: run {
                _ui.value = _ui.value.copy(notifyLoading = false)
                return
            }
            val unread = body.unread ?: 0
            val list = body.list ?: emptyList()
            // Example: lastUnread 2, server returns 3, and the baseline is set, so a toast is
            // raised; a return of 3 again or of 1 raises none.
            if (toastOnNew && notifyBaseline && unread > lastUnread) {
                _toast.value = "您有新的通知"
            }
            if (!notifyBaseline) notifyBaseline = true
            lastUnread = unread
            _ui.value = _ui.value.copy(
                unread = unread,
                notifications = list,
                notifyLoading = false,
            )
        } catch (_: Exception) {
            _ui.value = _ui.value.copy(notifyLoading = false)
        }
    }

    private suspend fun loadChatInternal(toastOnNewReply: Boolean) {
        _ui.value = _ui.value.copy(chatLoading = true)
        try {
            val res = withContext(Dispatchers.IO) { ApiClient.api.robotChat() }
            if (!res.isSuccessful) {
                _ui.value = _ui.value.copy(chatLoading = false)
                return
            }
            val body = res.body() ?: run {
                _ui.value = _ui.value.copy(chatLoading = false)
                return
            }
            val list = body.list ?: emptyList()
            // Starting from lastChatMaxId means newMaxBot only rises. Example: lastChatMaxId 10
            // with ids 8 (user), 11 (bot), 12 (user) gives newMaxBot 11 and newMaxAny 12, so a
            // reply is detected and the baseline moves to 12.
            var newMaxBot = lastChatMaxId
            var newMaxAny = 0
            for (m in list) {
                val mid = m.id ?: 0
                if (mid > newMaxAny) newMaxAny = mid
                if (m.role == "bot" || m.role == "admin") {
                    if (mid > newMaxBot) newMaxBot = mid
                }
            }
            // The first load only sets the baseline id, so it never counts as a new reply.
            val hasNewReply = newMaxBot > lastChatMaxId && lastChatMaxId > 0
            // The baseline follows the newest id of any role, so a later bot reply must have an id
            // above the user's newest message to count.
            if (newMaxAny > lastChatMaxId) lastChatMaxId = newMaxAny
            if (list.isNotEmpty() && lastChatCount == 0) {
                lastChatCount = list.size
            } else if (list.size > lastChatCount) {
                lastChatCount = list.size
            }
            if (toastOnNewReply && hasNewReply) {
                // Toasts only when the chat tab is not in view, meaning the panel is closed or
                // showing notifications.
                if (!panelOpen || activeTab == MusicRobotTab.Notify) {
                    _toast.value = "收到新消息"
                }
            }
            _ui.value = _ui.value.copy(
                chatLoading = false,
                chatMessages = list,
                aiAvailable = body.aiAvailable,
            )
        } catch (_: Exception) {
            _ui.value = _ui.value.copy(chatLoading = false)
        }
    }

    fun markNotificationRead(id: Int) {
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { ApiClient.api.robotNotificationRead(id) }
                // Reloading after success lowers lastUnread, so a later rise from the server is
                // toasted again.
                if (res.isSuccessful) loadNotificationsInternal(false)
            } catch (_: Exception) {
            }
        }
    }

    fun readAllNotifications() {
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { ApiClient.api.robotNotificationsReadAll() }
                if (res.isSuccessful) loadNotificationsInternal(false)
            } catch (_: Exception) {
            }
        }
    }

    fun sendChat(content: String) {
        val trimmed = content.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            // Clearing chatError at the start means an error shown is always from the latest send.
            _ui.value = _ui.value.copy(sending = true, chatError = null)
            try {
                val res = withContext(Dispatchers.IO) {
                    ApiClient.api.robotSend(RobotSendRequest(trimmed))
                }
                val body = res.body()
                if (!res.isSuccessful || body == null) {
                    _ui.value = _ui.value.copy(
                        sending = false,
                        chatError = body?.error ?: "发送失败",
                    )
                    return@launch
                }
                if (body.aiAvailable != null) {
                    _ui.value = _ui.value.copy(aiAvailable = body.aiAvailable)
                }
                // An error alongside a stored user message is not treated as a failure; the chat
                // is reloaded instead.
                if (body.error != null && body.userMsg == null) {
                    _ui.value = _ui.value.copy(sending = false, chatError = body.error)
                    return@launch
                }
                // This reload advances lastChatMaxId past any reply already returned, so the
                // polling loop will not toast it afterwards.
                loadChatInternal(false)
                _ui.value = _ui.value.copy(sending = false)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(sending = false, chatError = e.message ?: "网络错误")
            }
        }
    }
}
