/*
 * Launches the permission request for the fixed requiredPermissions array, and the launcher's
 * callback receives the per-permission grant map.
 */
package com.aldenor.app.ui.local

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestPermissions(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val requiredPermissions: Array<String>,
) : () -> Unit {
    override fun invoke() {
        permissionLauncher.launch(requiredPermissions)
    }
}
