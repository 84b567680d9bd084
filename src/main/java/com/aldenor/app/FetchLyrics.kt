/*
 * Asks the shared ApiClient.api service for the lyrics of songId, suspending until it returns.
 */
package com.aldenor.app

import com.aldenor.app.api.ApiClient

suspend fun fetchLyrics(songId: Int) = ApiClient.api.lyrics(songId)
