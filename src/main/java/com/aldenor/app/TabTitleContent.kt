/*
 * Composable text for a tab's title. It may take up to two lines and ends with an ellipsis when it
 * still does not fit.
 */
package com.aldenor.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class TabTitleContent(private val screen: Screen) {
    @Composable
    operator fun invoke() {
        Text(
            screen.title,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
