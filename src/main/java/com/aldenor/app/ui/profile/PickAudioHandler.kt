package com.aldenor.app.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickAudioHandler(
    private val pickAudio: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickAudio.launch("audio/*")
    }
}
