/*
 * Asks the shared ApiClient.api service for one song by its id, suspending until it returns.
 */
package com.aldenor.app

import com.aldenor.app.api.ApiClient

suspend fun fetchSong(id: Int) = ApiClient.api.song(id)
