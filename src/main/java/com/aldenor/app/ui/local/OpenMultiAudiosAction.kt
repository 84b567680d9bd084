/*
 * Starts a fresh intent from openMultipleAudioIntent() on each call and hands it to the launcher.
 * The picked result comes back as an ActivityResult in that launcher's callback.
 */
package com.aldenor.app.ui.local

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class OpenMultiAudiosAction(
    private val openMultiAudiosLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        openMultiAudiosLauncher.launch(openMultipleAudioIntent())
    }
}
