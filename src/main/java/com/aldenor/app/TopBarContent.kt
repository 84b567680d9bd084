/*
 * Draws a Material 3 top app bar with an empty title and a back button over a transparent
 * container. The shared authFullScreen state passes from this bar into NavigationIconButton.
 */
package com.aldenor.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** Barra superior transparente cuyo botón de navegación vuelve a AuthFullScreen.None. */
internal class TopBarContent(private val authFullScreen: MutableState<AuthFullScreen>) {
    /**
     * TopAppBar is an experimental Material 3 API, so it needs this opt-in to compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // Only the navigation icon gets a visible color, the theme's onSurface. The title color is
        // transparent, and emptyTopBarTitle draws nothing anyway.
        TopAppBar(
            title = emptyTopBarTitle,
            navigationIcon = { NavigationIconButton(authFullScreen).Content() },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                titleContentColor = Color.Transparent
            )
        )
    }
}
