/*
 * Holds a coin name and its list of log items, decoded from JSON.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class CoinLogsResponse(
    @SerializedName("coin_name") val coinName: String? = null,
    val logs: List<CoinLogItem>? = null
)
