/*
 * Builds the category menu items: a leading no-choice entry plus one entry per loaded category.
 * Each entry writes its pick into shared state, then clears the same menu flag that
 * CloseCategoryMenu clears.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.MusicianCategoryDto

/**
 * 分类下拉内容：不指定 + 各分类项，选中后更新 selectedCategoryId 并关闭菜单。
 */
internal class CategoryDropdownContent(
    private val selectedCategoryId: MutableState<Int?>,
    private val catMenu: MutableState<Boolean>,
    private val categories: MutableState<List<MusicianCategoryDto>>
) {

    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { Text("不指定") },
            onClick = {
                selectedCategoryId.value = null
                catMenu.value = false
            }
        )
        // Items follow list order. A category with a null name shows blank text but still selects
        // its id.
        categories.value.forEach { cat ->
            DropdownMenuItem(
                text = { Text(cat.name ?: "") },
                onClick = {
                    selectedCategoryId.value = cat.id
                    catMenu.value = false
                }
            )
        }
    }
}
