package com.aldenor.app.ui.robot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

@Composable
fun MusicRobotFloatingLayer(
    loggedIn: Boolean,
    userId: Int?,
    viewModel: MusicRobotViewModel,
    bottomContentPadding: Dp,
    onRequestLogin: () -> Unit,
) {
    val uiState = viewModel.ui.collectAsState()
    val ui by uiState
    val toast by viewModel.toast.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(userId) {
        if (loggedIn && userId != null && userId > 0) {
            viewModel.startPollingWhenLoggedIn()
        } else {
            viewModel.stopPolling()
        }
    }

    LaunchedEffect(toast) {
        val msg = toast ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message = msg)
        viewModel.consumeToast()
    }

    val panelOpenState = remember { mutableStateOf(false) }
    var panelOpen by panelOpenState
    val tabState = remember { mutableStateOf(MusicRobotTab.Notify) }
    var tab by tabState

    LaunchedEffect(panelOpen) {
        viewModel.onPanelOpenChange(panelOpen)
        if (panelOpen && loggedIn) {
            viewModel.refreshNotifications()
            viewModel.refreshChat()
        }
    }
    LaunchedEffect(panelOpen, loggedIn) {
        while (panelOpen && loggedIn) {
            delay(12_000)
            if (panelOpen) {
                viewModel.refreshNotifications()
                viewModel.refreshChat()
            }
        }
    }
    LaunchedEffect(tab) { viewModel.onTabChange(tab) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val maxW = constraints.maxWidth.toFloat()
        val maxH = constraints.maxHeight.toFloat()
        val dragX = remember { mutableFloatStateOf(0f) }
        val dragY = remember { mutableFloatStateOf(0f) }
        val dock = remember { mutableStateOf(RobotDockSide.None) }

        Box(Modifier.fillMaxSize().padding(bottom = bottomContentPadding + 8.dp)) {

            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 64.dp),
                snackbar = RobotSnackbarContent.defaultSnackbar,
            )

            if (dock.value != RobotDockSide.None) {
                val alignMod = if (dock.value == RobotDockSide.Right) {
                    Modifier.align(Alignment.CenterEnd)
                } else {
                    Modifier.align(Alignment.CenterStart)
                }
                Box(
                    modifier = alignMod
                        .padding(vertical = 120.dp)
                        .width(32.dp)
                        .height(88.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                                    MaterialTheme.colorScheme.tertiary.copy(alpha = 0.88f),
                                    MaterialTheme.colorScheme.secondary.copy(alpha = 0.9f),
                                )
                            )
                        )
                        .border(
                            1.dp,
                            themedGlassOutlineColor(0.22f),
                            RoundedCornerShape(12.dp),
                        )
                        .clickable {
                            dock.value = RobotDockSide.None
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("🤖", fontSize = 20.sp)
                }
            }

            if (dock.value == RobotDockSide.None) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 12.dp)
                        .offset {
                            IntOffset(dragX.floatValue.roundToInt(), dragY.floatValue.roundToInt())
                        },
                ) {
                    Text(
                        text = "长按拖动 · 靠两侧贴边隐藏",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        modifier = Modifier.widthIn(max = 112.dp),
                    )
                    Spacer(Modifier.height(6.dp))
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        MaterialTheme.colorScheme.primary,
                                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.94f),
                                        MaterialTheme.colorScheme.tertiary,
                                    )
                                )
                            )
                            .border(2.dp, MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.3f), CircleShape)
                            .pointerInput(maxW, maxH) {
                                detectDragGestures(
                                    onDragEnd = {
                                        snapAfterDrag(density, maxW, dragX, dock, dragY)
                                    },
                                    onDragCancel = {},
                                ) { change, drag ->
                                    change.consume()
                                    dragX.floatValue = (dragX.floatValue + drag.x).coerceIn(-maxW, maxW * 0.35f)
                                    dragY.floatValue = (dragY.floatValue + drag.y).coerceIn(-maxH * 0.35f, maxH * 0.28f)
                                }
                            }
                            .clickable { panelOpen = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.SmartToy,
                            contentDescription = "音乐小助手，长按可拖动",
                            modifier = Modifier.size(30.dp),
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                        if (ui.unread > 0) {
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(2.dp)
                                    .size(20.dp),
                                shape = CircleShape,
                                color = MaterialTheme.colorScheme.error,
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text(
                                        text = if (ui.unread > 99) "99+" else ui.unread.toString(),
                                        color = Color.White,
                                        fontSize = if (ui.unread > 99) 7.sp else if (ui.unread > 9) 8.sp else 10.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        if (panelOpen) {
            Dialog(
                onDismissRequest = { panelOpen = false },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                MusicRobotFloatingLayerPanel(viewModel, loggedIn, onRequestLogin, uiState, panelOpenState, tabState)
            }
        }
    }
}

/** Docks the button to a screen edge when its center is dropped near either side. */
private fun snapAfterDrag(
    density: Density,
    maxW: Float,
    dragX: MutableFloatState,
    dock: MutableState<RobotDockSide>,
    dragY: MutableFloatState,
) {
    val fabHalfPx = density.run { 56.dp.toPx() / 2f }
    val marginPx = density.run { 20.dp.toPx() }
    val centerX = maxW - marginPx - fabHalfPx + dragX.floatValue
    when {
        centerX > maxW * 0.88f -> {
            dock.value = RobotDockSide.Right
            dragX.floatValue = 0f
            dragY.floatValue = 0f
        }
        centerX < maxW * 0.12f -> {
            dock.value = RobotDockSide.Left
            dragX.floatValue = 0f
            dragY.floatValue = 0f
        }
        else -> {
            dock.value = RobotDockSide.None
        }
    }
}
