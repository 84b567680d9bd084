/*
 * Fetches the song's play URL response from the API by its id.
 */
package com.aldenor.app

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.Song

suspend fun playerRoutePlayUrl(song: Song) = ApiClient.api.playUrl(song.id)
