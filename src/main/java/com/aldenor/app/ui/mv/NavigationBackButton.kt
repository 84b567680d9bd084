package com.aldenor.app.ui.mv

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NavigationBackButton(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // onBack is passed straight through as the click handler, unchanged.
        IconButton(onClick = onBack) {}
    }
}
