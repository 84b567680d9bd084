/*
 * Coin log entry parsed from JSON, where snake_case keys map onto camel-case properties.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class CoinLogItem(
    val amount: Int? = 0,
    val kind: String? = null,
    @SerializedName("resource_type")
    val resourceType: String? = null,
    @SerializedName("resource_title")
    val resourceTitle: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null
)
