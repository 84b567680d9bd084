/*
 * Turns an Android Configuration into one set of dp paddings, sizes, width caps and navigation
 * choices for the Compose UI. fromConfiguration reads the smallest width and the current width and
 * height, and picks each field from fixed thresholds checked top to bottom. Fields keyed only on
 * smallest width keep their value when the device rotates. The width caps, the label flag and the
 * grid columns also use the current width. Default runs the same path on a 360 by 800 portrait
 * configuration.
 */
package com.aldenor.app.ui.theme

import android.content.res.Configuration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 屏幕尺寸与横竖屏下的布局参数。
 */
data class AppLayoutMetrics(
    val screenWidthDp: Int,
    val screenHeightDp: Int,
    val smallestScreenWidthDp: Int,
    val horizontalPadding: Dp,
    val verticalContentPadding: Dp,
    val listSectionSpacing: Dp,
    /** 列表内容区最大宽度（null 表示占满） */
    val contentMaxWidth: Dp?,
    val formMaxWidth: Dp?,
    val songRowCoverSize: Dp,
    val songRowInnerPadding: Dp,
    val heroLogoSize: Dp,
    val showNavigationLabels: Boolean,
    val playerHorizontalPadding: Dp,
    val miniPlayerHorizontalPadding: Dp,
    /** 视频等网格列数 */
    val videoGridColumns: Int,
    /** 大屏时侧栏使用 NavigationRail */
    val useNavigationRail: Boolean
) {
    companion object {
        fun fromConfiguration(config: Configuration): AppLayoutMetrics {
            val sw = config.smallestScreenWidthDp
            // Width and height are clamped to at least zero, but sw is used as given.
            val w = config.screenWidthDp.coerceAtLeast(0)
            val h = config.screenHeightDp.coerceAtLeast(0)
            // A square screen counts as portrait.
            val isLandscape = w > h

            // The first matching branch wins, so sw 340 gives 12dp and sw 600 gives 28dp.
            val horizontalPadding = when {
                sw <= 320 -> 10.dp
                sw <= 360 -> 12.dp
                sw <= 400 -> 16.dp
                sw < 600 -> 20.dp
                else -> 28.dp
            }
            val verticalContentPadding = if (sw <= 320) 8.dp else 12.dp
            val listSectionSpacing = when {
                sw <= 320 -> 6.dp
                sw <= 360 -> 8.dp
                else -> 10.dp
            }
            // Null means the content fills the width; a landscape phone 720 wide with sw 360 gets
            // 500dp.
            val contentMaxWidth = when {
                sw >= 600 -> 560.dp
                isLandscape && w >= 520 -> 500.dp
                else -> null
            }
            val formMaxWidth = when {
                sw >= 600 -> 420.dp
                w >= 480 && isLandscape -> 400.dp
                else -> null
            }
            val songRowCoverSize = when {
                sw <= 320 -> 36.dp
                sw <= 360 -> 40.dp
                sw <= 400 -> 44.dp
                else -> 48.dp
            }
            val songRowInnerPadding = when {
                sw <= 320 -> 5.dp
                sw <= 360 -> 6.dp
                else -> 8.dp
            }
            val heroLogoSize = when {
                sw <= 320 -> 40.dp
                sw <= 400 -> 44.dp
                else -> 48.dp
            }
            // This reads as (portrait and w at least 400) or sw at least 600, so a 411 by 891
            // phone shows labels upright but not when turned to 891 by 411.
            val showNavigationLabels = !isLandscape && w >= 400 || sw >= 600

            val playerHorizontalPadding = when {
                sw <= 320 -> 6.dp
                sw <= 400 -> 8.dp
                else -> 12.dp
            }
            val miniPlayerHorizontalPadding = if (sw <= 320) 6.dp else 8.dp
            val videoGridColumns = when {
                // Either a narrow smallest width or a narrow current width forces a single column.
                sw <= 340 || w <= 320 -> 1
                else -> 2
            }
            return AppLayoutMetrics(
                screenWidthDp = w,
                screenHeightDp = h,
                smallestScreenWidthDp = sw,
                horizontalPadding = horizontalPadding,
                verticalContentPadding = verticalContentPadding,
                listSectionSpacing = listSectionSpacing,
                contentMaxWidth = contentMaxWidth,
                formMaxWidth = formMaxWidth,
                songRowCoverSize = songRowCoverSize,
                songRowInnerPadding = songRowInnerPadding,
                heroLogoSize = heroLogoSize,
                showNavigationLabels = showNavigationLabels,
                playerHorizontalPadding = playerHorizontalPadding,
                miniPlayerHorizontalPadding = miniPlayerHorizontalPadding,
                videoGridColumns = videoGridColumns,
                useNavigationRail = sw >= 600
            )
        }

        /**
         * With sw 360 this gives 12dp padding, 40dp covers, no width caps, no labels because w 360
         * is under 400, two columns and no rail.
         */
        val Default: AppLayoutMetrics = fromConfiguration(
            Configuration().apply {
                screenWidthDp = 360
                screenHeightDp = 800
                smallestScreenWidthDp = 360
            }
        )
    }
}
