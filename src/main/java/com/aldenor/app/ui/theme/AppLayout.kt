/*
 * Derives layout metrics from the device configuration and shares them through a composition
 * local. AdaptiveContentBox reads that local to center its content and limit its width. If no
 * provider is present, readers get AppLayoutMetrics.Default.
 */
package com.aldenor.app.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Static local: providing a new value recomposes the whole subtree under the provider, not only
 * the readers.
 */
val LocalAppLayoutMetrics =
  staticCompositionLocalOf<AppLayoutMetrics> { AppLayoutMetrics.Default }

@Composable
fun rememberAppLayoutMetrics(): AppLayoutMetrics {
  val configuration = LocalConfiguration.current
  // Metrics are rebuilt only when one of these fields changes; other configuration changes reuse
  // the cached value.
  return remember(
    configuration.screenWidthDp,
    configuration.screenHeightDp,
    configuration.smallestScreenWidthDp,
    configuration.orientation,
    configuration.fontScale
  ) {
    AppLayoutMetrics.fromConfiguration(configuration)
  }
}

@Composable
fun AdaptiveContentBox(
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit
) {
  val metrics = LocalAppLayoutMetrics.current
  // Null means no cap. widthIn comes before fillMaxWidth, so the box fills the screen but stops at
  // the cap.
  val contentMaxWidth = metrics.contentMaxWidth
  Box(modifier = modifier.fillMaxSize()) {
    // Centered column that fills the screen but is capped at the metrics' max content width
    Box(
      modifier = Modifier
        .align(Alignment.TopCenter)
        .fillMaxHeight()
        .then(if (contentMaxWidth != null) Modifier.widthIn(max = contentMaxWidth) else Modifier)
        .fillMaxWidth(),
      content = content
    )
  }
}
