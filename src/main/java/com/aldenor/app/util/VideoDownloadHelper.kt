/*
 * Does the same job as the song helper for a music video: it resolves the URL by video id, names
 * the file with an .mp4 extension, and enqueues a DownloadManager request tagged "video/mp4". The
 * network call runs on IO and the request is enqueued on Main. A null return means the download
 * was queued, and any other value is a message describing the failure.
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

object VideoDownloadHelper {

    /**
     * 向 DownloadManager 提交 MV 下载请求，返回错误描述或 null（成功）
     */
    suspend fun enqueue(context: Context, videoId: Int, title: String): String? =
        withContext(Dispatchers.IO) {
            try {
                // Only videoId is passed by name, so the same endpoint serves both songs and
                // videos.
                val response = ApiClient.api.playUrl(videoId = videoId)
                if (!response.isSuccessful) {
                    return@withContext "获取下载地址失败 (${response.code()})"
                }
                val url = response.body()?.url ?: return@withContext "无视频地址"
                // The fallback name here is "mv", so a blank title ends up as "mv.mp4", and "x/y"
                // becomes "x-y.mp4".
                val safeTitle = (title.ifBlank { "mv" })
                    .replace("/", "-").trim().ifBlank { "mv" }
                val fileName = if (safeTitle.endsWith(".mp4", ignoreCase = true)) {
                    safeTitle
                } else {
                    "$safeTitle.mp4"
                }
                val token = AuthTokenStore.token
                // The generated file name is also sent to the server as the "name" query
                // parameter, next to download=1.
                val uri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("download", "1")
                    .appendQueryParameter("name", fileName)
                    .build()
                withContext(Dispatchers.Main) {
                    val dm = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val request = DownloadManager.Request(uri)
                        .setMimeType("video/mp4")
                        .setTitle(safeTitle)
                        .setDescription("AldeNor MV")
                        .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        )
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                    if (token.isNotEmpty()) {
                        request.addRequestHeader("Authorization", "Bearer $token")
                    }
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    dm.enqueue(request)
                }
                null
            } catch (e: Exception) {
                // Exceptions thrown under either dispatcher, including the enqueue step, are
                // caught here.
                e.message?.takeIf { it.isNotBlank() } ?: "下载失败"
            }
        }
}
