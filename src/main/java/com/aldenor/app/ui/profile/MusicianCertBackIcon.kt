/*
 * Draws a back-arrow icon button that runs the given callback when tapped. The icon has no content
 * description of its own.
 */
package com.aldenor.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun MusicianCertBackIcon(onBack: () -> Unit) =
    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = null) }
