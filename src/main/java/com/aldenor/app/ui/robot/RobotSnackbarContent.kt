package com.aldenor.app.ui.robot

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the floating music robot. */
internal object RobotSnackbarContent {

  /** Default snackbar rendering for the robot's snackbar host. */
  internal val defaultSnackbar: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(data)
  }
}
