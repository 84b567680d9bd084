package com.aldenor.app.ui.theme

import androidx.compose.runtime.compositionLocalOf
import com.aldenor.app.models.Theme

/** 当前后台主题。 */
val LocalAppTheme = compositionLocalOf<Theme?> { null }
