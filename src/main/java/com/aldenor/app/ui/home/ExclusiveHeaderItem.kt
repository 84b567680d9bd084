package com.aldenor.app.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ExclusiveHeaderItem(
    private val exclusiveTitle: String,
    private val exclusiveExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Spacer(Modifier.height(5.dp))
        // Reading the state during composition makes this item recompose whenever the section
        // is toggled.
        val expanded = exclusiveExpanded.value
        // The toggle callback is remembered once and flips the section's expanded state.
        // No keys guard this remembered lambda. It keeps flipping the state object seen at
        // first composition, even if a different one is passed later.
        val onToggle = remember {
            {
                exclusiveExpanded.value = !exclusiveExpanded.value
            }
        }
        CollapsibleSectionHeader(exclusiveTitle, expanded, onToggle)
    }
}
