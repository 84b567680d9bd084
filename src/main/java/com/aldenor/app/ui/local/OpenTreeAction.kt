/*
 * Launches the Uri?-typed launcher with null as its input, and the launcher's own callback
 * receives the result.
 */
package com.aldenor.app.ui.local

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenTreeAction(
    private val openTreeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
) : () -> Unit {
    override fun invoke() {
        openTreeLauncher.launch(null)
    }
}
