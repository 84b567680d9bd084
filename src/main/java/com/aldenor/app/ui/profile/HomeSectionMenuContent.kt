/*
 * Builds dropdown items from the shared options list; picking one stores its value as the selected
 * section and closes the menu.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.aldenor.app.models.MusicianHomeSectionOption

/**
 * Shows the label, falling back to the value, then to empty text when both are null.
 */
private val homeMenuItemText: @Composable (MusicianHomeSectionOption) -> Unit = { opt ->
    Text(opt.label ?: opt.value ?: "")
}

internal class HomeSectionMenuContent(
    private val homeOptions: MutableState<List<MusicianHomeSectionOption>>,
    private val homeSection: MutableState<String>,
    private val homeMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        homeOptions.value.forEach { opt ->
            val onClick = remember(opt) {
                {
                    homeSection.value = opt.value ?: ""
                    homeMenu.value = false
                }
            }
            DropdownMenuItem(
                text = { homeMenuItemText(opt) },
                onClick = onClick,
            )
        }
    }
}
