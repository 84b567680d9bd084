/*
 * Sets the shared flag to true to show the category dropdown; CloseCategoryMenu clears it.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/**
 * 打开分类分区下拉菜单。
 */
internal class OpenCategoryMenu(private val catMenu: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        catMenu.value = true
    }
}
