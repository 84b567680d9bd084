/*
 * Draws the standard search magnifier icon as a reusable leading-icon slot, with a fixed
 * accessibility description for screen readers.
 */
package com.aldenor.app.ui.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "搜索"
    )
}
