/*
 * Sets the shared menu flag to false, hiding the category dropdown that OpenCategoryMenu shows.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/**
 * 关闭分类分区下拉菜单。
 */
internal class CloseCategoryMenu(private val catMenu: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        catMenu.value = false
    }
}
