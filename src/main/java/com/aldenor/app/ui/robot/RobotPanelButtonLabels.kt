/*
 * Shared composable lambdas that each render one fixed Text label, shaped to fill the RowScope
 * content slot of a button.
 */
package com.aldenor.app.ui.robot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared button labels used by the robot panel. */
internal object RobotPanelButtonLabels {

  /**
   * Each label is a val on a singleton object, so every caller reuses the same lambda instance.
   */
  internal val close: @Composable RowScope.() -> Unit = {
    Text("\u5173\u95ed")
  }

  internal val login: @Composable RowScope.() -> Unit = {
    Text("\u53bb\u767b\u5f55")
  }

  internal val readAll: @Composable RowScope.() -> Unit = {
    Text("\u5168\u90e8\u5df2\u8bfb")
  }

  internal val send: @Composable RowScope.() -> Unit = {
    Text("\u53d1\u9001")
  }
}
