/*
 * Confirm callback for the paid-download dialog. It closes the dialog first, then starts the
 * download through runVideoDownload with the same scope, video state, context and view model that
 * PayDownloadCheck uses for free downloads.
 */
package com.aldenor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Video
import com.aldenor.app.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

internal class PayDownloadConfirm(
    private val showPayDownloadDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val videoState: MutableState<Video?>,
    private val ctx: Context,
    private val authViewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        showPayDownloadDialog.value = false
        runVideoDownload(scope, videoState, ctx, authViewModel)
    }
}
