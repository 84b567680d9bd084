/*
 * Maps a theme's font text to a built-in family by keyword; a null theme or font gives Default.
 */
package com.aldenor.app.ui.theme

import androidx.compose.ui.text.font.FontFamily
import com.aldenor.app.models.Theme

/** 将后台主题里的 font 字段映射为内置字体族（不加载远程字体文件）。 */
fun Theme?.themeFontFamily(): FontFamily {
    val raw = this?.font?.trim() ?: return FontFamily.Default
    val n = raw.lowercase()
    return when {
        n.contains("monospace") -> FontFamily.Monospace
        // A value such as "sans-serif" falls through to SansSerif.
        n.contains("serif") && !n.contains("sans") -> FontFamily.Serif
        else -> FontFamily.SansSerif
    }
}
