/*
 * Renders the assistant's two-tab body from a MusicRobotUiState snapshot and sends each user
 * action either to the caller (tab switch, login, close) or to MusicRobotViewModel (mark one read,
 * read all, send chat). The tab row is drawn in every state. Below it, a signed-out user sees only
 * the login button, while a signed-in user sees the selected tab's lazy list. The chat branch
 * keeps its draft text and scroll state in remembered state that exists only while that branch is
 * composed.
 */
package com.aldenor.app.ui.robot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 音乐小助手的主界面：「通知」「会话」两个标签页。悬浮面板与「消息管理」页共用。
 * showHeader 显示标题行；embeddedMode 为 false 时占满可用空间；onPanelClose 不为 null 时显示「关闭」。
 */
@Composable
fun RobotAssistantMainContent(
    viewModel: MusicRobotViewModel,
    uiState: MusicRobotUiState,
    loggedIn: Boolean,
    onLogin: () -> Unit,
    tab: MusicRobotTab,
    onTabChange: (MusicRobotTab) -> Unit,
    modifier: Modifier = Modifier,
    showHeader: Boolean = true,
    embeddedMode: Boolean = false,
    onPanelClose: (() -> Unit)? = null,
) {
    // The caller's modifier comes first. fillMaxSize is added only when not embedded, and the
    // 12.dp padding is applied inside whatever size results.
    Column(
        modifier = modifier
            .then(if (embeddedMode) Modifier else Modifier.fillMaxSize())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (showHeader) {
            Text("音乐小助手", style = MaterialTheme.typography.titleMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // selectedTabIndex uses the enum ordinal, so MusicRobotTab's declaration order must
            // match the order of the Tab calls below: Notify first, then Chat.
            TabRow(selectedTabIndex = tab.ordinal, modifier = Modifier.weight(1f)) {
                // The count appears only for a positive unread value. For example, 3 gives "通知
                // (3)", and 0 gives the bare label.
                Tab(
                    selected = tab == MusicRobotTab.Notify,
                    onClick = { onTabChange(MusicRobotTab.Notify) },
                    text = { Text(if (uiState.unread > 0) "通知 (${uiState.unread})" else "通知") },
                )
                Tab(
                    selected = tab == MusicRobotTab.Chat,
                    onClick = { onTabChange(MusicRobotTab.Chat) },
                    text = { Text("会话") },
                )
            }
            // The close button exists only when the host passes a callback, so a host without one
            // gets no way to close from here.
            if (onPanelClose != null) {
                TextButton(onClick = onPanelClose, content = RobotPanelButtonLabels.close)
            }
        }
        // Signed out, the header and tab row still show, but return@Column skips all tab content.
        // Switching tabs only changes which one is highlighted.
        if (!loggedIn) {
            Button(onClick = onLogin, content = RobotPanelButtonLabels.login)
            return@Column
        }
        when (tab) {
            MusicRobotTab.Notify -> {
                // Read-all sits above the list and does not scroll with it.
                TextButton(
                    onClick = { viewModel.readAllNotifications() },
                    content = RobotPanelButtonLabels.readAll,
                )
                val list = uiState.notifications
                // weight(1f, fill = false) lets the list shrink to its content but never grow past
                // the space left in the column.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keys and content types are derived per index from the current list, so rows
                    // keep their state when items shift position.
                    items(
                        count = list.size,
                        key = RobotNotifyKeyAt(RobotNotificationKey, list),
                        contentType = RobotNotifyContentTypeAt(RobotNotifyDefaultContentType, list),
                    ) { index ->
                        RobotNotifyItemContent(list) { id -> viewModel.markNotificationRead(id) }(this, index)
                    }
                }
            }
            MusicRobotTab.Chat -> {
                val list = uiState.chatMessages
                val listState = rememberLazyListState()
                // Keyed on the size, so the effect reruns each time a message is added or removed
                // and jumps to the last row. For example, 5 messages scroll to index 4. An empty
                // list is skipped because index -1 is not a valid target.
                LaunchedEffect(list.size) {
                    if (list.isNotEmpty()) listState.scrollToItem(list.size - 1)
                }
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Same keyed pattern as the notification list, using the chat helpers.
                    items(
                        count = list.size,
                        key = RobotChatItemKey(RobotChatMessageKey, list),
                        contentType = RobotChatItemContentType(RobotChatNoContentType, list),
                    ) { index ->
                        RobotChatItem(list, index)
                    }
                }
                // The error line sits between the list and the input row, and it disappears once
                // chatError is null.
                uiState.chatError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // The draft lives only inside the Chat branch. Switching to Notify removes this
                // remember from composition, so the typed text is lost.
                var input by remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                    )
                    // The draft is handed to sendChat and cleared immediately, without waiting for
                    // the result. The button is disabled while uiState.sending is true.
                    Button(
                        onClick = {
                            viewModel.sendChat(input)
                            input = ""
                        },
                        enabled = !uiState.sending,
                        modifier = Modifier.padding(start = 8.dp),
                        content = RobotPanelButtonLabels.send,
                    )
                }
            }
        }
    }
}
