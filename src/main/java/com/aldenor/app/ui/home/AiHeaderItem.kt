package com.aldenor.app.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AiHeaderItem(
    private val aiTitle: String,
    private val aiExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Spacer(Modifier.height(5.dp))
        // Reading the value here subscribes this item, so toggling the section recomposes it.
        val expanded = aiExpanded.value
        // The toggle callback is remembered once and flips the section's expanded state.
        // This lambda is remembered without keys. It always flips the state object
        // captured the first time, even if a new one arrives.
        val onToggle = remember {
            {
                aiExpanded.value = !aiExpanded.value
            }
        }
        CollapsibleSectionHeader(aiTitle, expanded, onToggle)
    }
}
