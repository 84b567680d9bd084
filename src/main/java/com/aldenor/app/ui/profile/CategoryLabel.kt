/*
 * Shows the name of the category whose id matches the current selection, or the no-choice text.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.MusicianCategoryDto

/**
 * 分类下拉框当前选中项的显示文案。
 */
internal class CategoryLabel(
    private val categories: MutableState<List<MusicianCategoryDto>>,
    private val selectedCategoryId: MutableState<Int?>
) {

    @Composable
    operator fun RowScope.invoke() {
        val currentId = selectedCategoryId.value
        // A null selection, an id missing from the list, or a null name all yield the fallback.
        val name = categories.value.find { it.id == currentId }?.name
        Text(name ?: "不指定")
    }
}
