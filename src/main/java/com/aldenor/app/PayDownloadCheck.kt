/*
 * Decides what happens when a user asks to download a video. It fetches the download check off the
 * main thread, then does one of three things: starts the download at once, shows a refusal toast,
 * or fills the shared dialog state so a paid-download confirmation appears. From there the
 * dialog's callbacks, such as PayDownloadConfirm, take over.
 */
package com.aldenor.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.models.Video
import com.aldenor.app.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PayDownloadCheck(
    private val ctx: Context,
    private val video: Video,
    private val scope: CoroutineScope,
    private val videoState: MutableState<Video?>,
    private val authViewModel: AuthViewModel,
    private val payDownloadAmount: MutableIntState,
    private val payDownloadCoinName: MutableState<String>,
    private val showPayDownloadDialog: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
                        // The network call runs on the IO dispatcher, and a thrown request arrives
                        // here as null.
                        val resp = withContext(Dispatchers.IO) { DownloadCheckFetch(video).check() }
                        // A null response and a non-success status both end here with the same
                        // toast.
                        if (resp?.isSuccessful != true) {
                            Toast.makeText(ctx, "无法校验下载权益", Toast.LENGTH_SHORT).show()
                            return
                        }
                        val body = resp.body()
                        // A missing body or amount counts as free: required = 0 skips every
                        // payment check below.
                        val required = body?.required ?: 0
                        // A blank or missing coin name falls back to the default label.
                        val coinName = body?.coinName?.takeIf { it.isNotBlank() } ?: "乐币"
                        if (required <= 0) {
                            runVideoDownload(scope, videoState, ctx, authViewModel)
                            return
                        }
                        // Only paid downloads need a stored login token, since free ones returned
                        // above.
                        if (AuthTokenStore.token.isEmpty()) {
                            Toast.makeText(ctx, "请先登录后再下载付费 MV", Toast.LENGTH_SHORT).show()
                            return
                        }
                        if (body?.canDownload == true) {
                            payDownloadAmount.intValue = required
                            payDownloadCoinName.value = coinName
                            showPayDownloadDialog.value = true
                        } else {
                            // Insufficient funds: the toast shows the coin name, the required
                            // amount and the balance, so required 50 with balance 20 shows both
                            // numbers.
                            val bal = body?.balance ?: 0
                            Toast.makeText(
                                ctx,
                                "$coinName 不足，需要 $required，当前 $bal",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
    }
}
