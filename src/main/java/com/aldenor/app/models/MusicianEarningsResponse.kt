/*
 * Earnings reply holding the per-month rows and the coin name used to label their amounts.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class MusicianEarningsResponse(
    val months: List<MusicianEarningMonthDto>?,
    @SerializedName("coin_name") val coinName: String?,
)
