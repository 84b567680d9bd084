/*
 * Runs the download check on the IO dispatcher, then branches on the response. A missing or
 * unsuccessful response ends in a toast. A required amount of zero or less downloads at once. A
 * paid song first needs a non-empty saved token, then either opens the pay dialog or reports the
 * shortfall. Only the network call leaves the caller's context; toasts and state writes happen
 * after `withContext` returns.
 */
package com.aldenor.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.models.Song
import com.aldenor.app.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 播放器：先向服务端校验是否可下载、是否需支付，再决定直接下载或弹窗支付。 */
internal suspend fun playerRoutePayDownloadCheck(
    ctx: Context,
    song: Song,
    scope: CoroutineScope,
    songState: MutableState<Song?>,
    authViewModel: AuthViewModel,
    payDownloadAmount: MutableIntState,
    payDownloadCoinName: MutableState<String>,
    showPayDownloadDialog: MutableState<Boolean>,
) {
    val checkRes = withContext(Dispatchers.IO) { playerRouteDownloadCheck(song) }
    if (checkRes == null || !checkRes.isSuccessful) {
        Toast.makeText(ctx, "无法校验下载权益", Toast.LENGTH_SHORT).show()
        return
    }
    val body = checkRes.body()
    // A missing body counts as required 0, so it falls through to a direct download.
    val req = body?.required ?: 0
    // Blank or missing coin names fall back to the default label.
    val coinName = body?.coinName?.takeIf { it.isNotBlank() } ?: "乐币"
    if (req <= 0) {
        runSongDownload(scope, songState, ctx, authViewModel)
        return
    }
    if (AuthTokenStore.token.isEmpty()) {
        Toast.makeText(ctx, "请先登录后再下载付费歌曲", Toast.LENGTH_SHORT).show()
        return
    }
    val can = body?.canDownload == true
    // Example: required 5 with canDownload true stores 5 and opens the dialog; with canDownload
    // false and balance 2, the toast shows need 5, have 2.
    if (can) {
        setPayDownloadAmount(payDownloadAmount, req)
        setPayDownloadCoinName(payDownloadCoinName, coinName)
        setShowPayDownloadDialog(showPayDownloadDialog, true)
        return
    }
    val bal = body?.balance ?: 0
    Toast.makeText(
        ctx,
        "$coinName 不足，需要 $req，当前 $bal",
        Toast.LENGTH_LONG,
    ).show()
}
