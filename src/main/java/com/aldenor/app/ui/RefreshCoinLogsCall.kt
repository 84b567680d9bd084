/*
 * Fetches the coin log list and returns the raw Retrofit response unexamined.
 */
package com.aldenor.app.ui

import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.CoinLogsResponse
import retrofit2.Response

suspend fun refreshCoinLogsCall(): Response<CoinLogsResponse> =
    ApiClient.api.coinLogs()
