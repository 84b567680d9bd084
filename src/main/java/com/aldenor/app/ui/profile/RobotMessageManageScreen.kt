/*
 * Shows a message-management screen with a persisted switch for the floating robot button, above
 * the robot's shared message panel. On entry it marks the panel open in the view model, and when
 * logged in it refreshes notifications and chat at once and then every 12 seconds. The selected
 * tab is held here and sent to the view model on each change. Leaving the screen marks the panel
 * closed again.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.aldenor.app.prefs.RobotFloatPrefs
import com.aldenor.app.ui.robot.MusicRobotTab
import com.aldenor.app.ui.robot.MusicRobotViewModel
import com.aldenor.app.ui.robot.RobotAssistantMainContent
import com.aldenor.app.ui.theme.profileGlassTopBarColors

import kotlinx.coroutines.delay

/** 「消息管理」页的界面文字。 */
private object RobotMessagesUi {
    const val MANAGE_SCREEN_TITLE = "消息管理"
}

/** 顶栏返回图标。 */
@Composable
private fun GlassBackGlyph() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

/**
 * 「消息管理」二级页：浮动机器人总开关（持久化）、以及消息主界面（复用 [RobotAssistantMainContent]）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RobotMessageManageScreen(
    robotViewModel: MusicRobotViewModel,
    floatFabEnabled: Boolean,
    onFloatFabEnabledChange: (Boolean) -> Unit,
    loggedIn: Boolean,
    onBack: () -> Unit,
    onRequestLogin: () -> Unit
) {
    val context = LocalContext.current
    // Reads the view model's ui flow as Compose state, so each new emission recomposes the screen
    // and reaches RobotAssistantMainContent as uiState.
    val state by robotViewModel.ui.collectAsState()
    // Kept with remember, so the tab survives recomposition but resets to Notify each time the
    // screen enters composition again.
    var tab by remember { mutableStateOf(MusicRobotTab.Notify) }

    // Runs once per entry. It uses loggedIn as it is at that moment, so a later login gets no
    // immediate refresh here.
    LaunchedEffect(Unit) {
        robotViewModel.onPanelOpenChange(true)
        if (loggedIn) {
            robotViewModel.refreshNotifications()
            robotViewModel.refreshChat()
        }
    }
    // 登录状态下每 12 秒刷新一次通知与会话
    LaunchedEffect(loggedIn) {
        // Keyed on loggedIn, so a login change cancels and restarts this effect. When logged out,
        // it returns without polling. When logged in, the first refresh in the loop comes 12 s
        // after start, at 12 s, 24 s and so on, because the entry refresh above covers time zero.
        if (!loggedIn) return@LaunchedEffect
        while (true) {
            delay(12_000L)
            robotViewModel.refreshNotifications()
            robotViewModel.refreshChat()
        }
    }
    // Also fires on first composition, so the view model learns the starting Notify tab before any
    // tap.
    LaunchedEffect(tab) {
        robotViewModel.onTabChange(tab)
    }
    // Pairs with the onPanelOpenChange(true) call on entry, so the panel is closed on every exit
    // from composition, including back navigation.
    DisposableEffect(Unit) {
        onDispose { robotViewModel.onPanelOpenChange(false) }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(RobotMessagesUi.MANAGE_SCREEN_TITLE) },
                navigationIcon = {
                    IconButton(onClick = onBack) { GlassBackGlyph() }
                },
                colors = profileGlassTopBarColors(),
            )
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the two text lines take the width left over, which keeps the
                // switch at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "浮动机器人按钮",
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        "关闭后，首页等底部标签页不再显示悬浮助手",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The checked state comes from the caller, not local state, so the switch only
                // moves once the caller updates floatFabEnabled. The preference is written before
                // the caller is told.
                Switch(
                    checked = floatFabEnabled,
                    onCheckedChange = { on ->
                        RobotFloatPrefs.setFloatFabEnabled(context, on)
                        onFloatFabEnabledChange(on)
                    },
                )
            }
            HorizontalDivider()
            // Weight 1f gives the message panel all the height left below the switch row and
            // divider. Tab changes made inside it write back to the local tab, which starts the
            // tab effect above.
            RobotAssistantMainContent(
                viewModel = robotViewModel,
                uiState = state,
                loggedIn = loggedIn,
                onLogin = onRequestLogin,
                tab = tab,
                onTabChange = { tab = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                true,
                true,
            )
        }
    }
}
