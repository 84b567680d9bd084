package com.aldenor.app.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickCoverHandler(
    private val pickCover: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickCover.launch("image/*")
    }
}
