/*
 * Looks up a song's audio URL through the API, builds an .mp3 file name from the title, and gives
 * the download to the system DownloadManager, which saves it to the public Downloads folder. The
 * lookup runs on the IO dispatcher and the request is enqueued on Main. Every failure comes back
 * as a returned message instead of an exception.
 */
package com.aldenor.app.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.aldenor.app.api.ApiClient
import com.aldenor.app.api.AuthTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SongDownloadHelper {

    /**
     * 向 DownloadManager 提交下载请求，返回错误描述或 null（成功）
     */
    suspend fun enqueue(context: Context, songId: Int, title: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val response = ApiClient.api.playUrl(songId = songId)
                if (!response.isSuccessful) {
                    // Returning from the withContext block makes this text the function's result,
                    // with the HTTP status code included.
                    return@withContext "获取下载地址失败 (${response.code()})"
                }
                val url = response.body()?.url ?: return@withContext "无音频地址"
                // Slashes become dashes and blank input falls back to a default, e.g. "a/b " gives
                // "a-b" and "  " gives "audio".
                val safeTitle = (title.ifBlank { "audio" })
                    .replace("/", "-").trim().ifBlank { "audio" }
                // A title already ending in ".mp3" in any case, such as "Track.MP3", is kept as
                // is, so the extension is never doubled.
                val fileName = if (safeTitle.endsWith(".mp3", ignoreCase = true)) {
                    safeTitle
                } else {
                    "$safeTitle.mp3"
                }
                val token = AuthTokenStore.token
                val uri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("download", "1")
                    .appendQueryParameter("name", fileName)
                    .build()
                withContext(Dispatchers.Main) {
                    val dm = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val request = DownloadManager.Request(uri)
                        .setMimeType("audio/mpeg")
                        .setTitle(safeTitle)
                        .setDescription("AldeNor")
                        .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        )
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                    // The bearer header is sent only when a token is stored.
                    if (token.isNotEmpty()) {
                        request.addRequestHeader("Authorization", "Bearer $token")
                    }
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    dm.enqueue(request)
                }
                null
            } catch (e: Exception) {
                // A null or blank exception message falls back to the generic text.
                e.message?.takeIf { it.isNotBlank() } ?: "下载失败"
            }
        }
}
