package com.aldenor.app.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchAudioPicker(
    private val pickSong: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickSong.launch("audio/*")
    }
}
