package com.aldenor.app.ui.theme

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** A translucent "glass" fill drawn from the theme's surface colour. */
@Composable
fun themedGlassSurfaceColor(alpha: Float = 0.4f): Color =
    MaterialTheme.colorScheme.surface.copy(alpha = alpha)

/** The outline of a glass surface, drawn from the theme's text colour. */
@Composable
fun themedGlassOutlineColor(alpha: Float): Color =
    MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun profileGlassTopBarColors(): TopAppBarColors =
    TopAppBarDefaults.topAppBarColors(containerColor = themedGlassSurfaceColor(0.34f))
