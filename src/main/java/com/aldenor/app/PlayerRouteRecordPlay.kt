/*
 * Reports one play of the song to the API by its id.
 */
package com.aldenor.app

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.Song

suspend fun playerRouteRecordPlay(song: Song) = ApiClient.api.recordPlay(song.id)
