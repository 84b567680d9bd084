/*
 * Shows the label of the home-section option that matches the current selection, with two
 * fallbacks.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.MusicianHomeSectionOption

/**
 * 首页推荐分区下拉框当前选中项的显示文案。
 */
internal class HomeSectionLabel(
    private val homeOptions: MutableState<List<MusicianHomeSectionOption>>,
    private val homeSection: MutableState<String>
) {

    @Composable
    operator fun RowScope.invoke() {
        // A null option value counts as empty, so it matches an empty selection.
        val selected = homeOptions.value.firstOrNull { (it.value ?: "") == homeSection.value }
        // With no match, the first option with an empty value supplies the label, else a fixed
        // text.
        val text = selected?.label ?: homeOptions.value.firstOrNull { it.value == "" }?.label ?: "不推荐"
        Text(text)
    }
}
