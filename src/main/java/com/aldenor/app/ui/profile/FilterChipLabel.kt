/*
 * Composable label for a filter chip that just shows the given text.
 */
package com.aldenor.app.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FilterChipLabel(private val label: String) {
    @Composable
    operator fun invoke() {
        Text(label)
    }
}
