/*
 * Thrown exceptions become null; an HTTP error status still returns a response for the caller to
 * check.
 */
package com.aldenor.app

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.Song

/**
 * 请求下载校验；请求出错时返回 null。
 */
suspend fun playerRouteDownloadCheck(song: Song) = runCatching {
    ApiClient.api.downloadCheck(id = song.id)
}.getOrNull()
