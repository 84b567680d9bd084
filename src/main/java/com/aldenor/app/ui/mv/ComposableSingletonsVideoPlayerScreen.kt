package com.aldenor.app.ui.mv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * VideoPlayerScreen 中按钮所用的文字与图标 slot
 */

internal val lambda1: @Composable RowScope.() -> Unit = { Text(text = "重试") }

/**
 * RowScope receiver means this fits only Row-based slots such as a Button's content, as lambda1
 * does.
 */
internal val lambda2: @Composable RowScope.() -> Unit = { Text(text = "返回") }

/**
 * Tint is fixed to white, so this arrow ignores the theme's content color, unlike the same arrow
 * in lambda5.
 */
internal val lambda3: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "退出全屏", tint = Color.White) }

// 空内容
internal val lambda4: @Composable () -> Unit = { }

internal val lambda5: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

/**
 * Screen readers announce this contentDescription for the icon-only action.
 */
internal val lambda6: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Download, contentDescription = "下载 MV") }

internal val lambda7: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Fullscreen, contentDescription = "全屏播放") }
