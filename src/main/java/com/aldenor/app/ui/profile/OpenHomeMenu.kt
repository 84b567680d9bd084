/*
 * Sets the home-section menu flag to true, so that dropdown shows when the UI recomposes.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/**
 * 打开首页推荐分区下拉菜单。
 */
internal class OpenHomeMenu(private val homeMenu: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        homeMenu.value = true
    }
}
