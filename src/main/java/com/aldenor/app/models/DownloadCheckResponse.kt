/*
 * Holds the coin name, the required and balance counts, and a can_download flag from JSON.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class DownloadCheckResponse(
    @SerializedName("coin_name") val coinName: String? = null,
    val required: Int? = null,
    val balance: Int? = null,
    @SerializedName("can_download") val canDownload: Boolean? = null
)
