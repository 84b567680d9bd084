/*
 * Adapts the dialog's "download" action to a plain `() -> Unit` callback: it writes false through
 * `setShowPayDownloadDialog`, then starts `runSongDownload` with the scope, song state, context
 * and auth view model given to the constructor.
 */
package com.aldenor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song
import com.aldenor.app.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

/** 弹窗内「下载」：先关闭支付对话框，再执行与未付费下载相同的流程。 */
internal class PlayerRouteDismissAndDownload(
    private val showPayDownloadDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val songState: MutableState<Song?>,
    private val ctx: Context,
    private val authViewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        setShowPayDownloadDialog(showPayDownloadDialog, false)
        runSongDownload(scope, songState, ctx, authViewModel)
    }
}
