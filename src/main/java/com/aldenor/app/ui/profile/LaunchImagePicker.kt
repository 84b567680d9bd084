package com.aldenor.app.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchImagePicker(
    private val pickShot: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickShot.launch("image/*")
    }
}
