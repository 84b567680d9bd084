/*
 * One month of musician earnings in whole coins, giving gross, site deduction and musician amounts
 * plus settlement status.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class MusicianEarningMonthDto(
    val year: Int?,
    val month: Int?,
    @SerializedName("gross_coin") val grossCoin: Int?,
    @SerializedName("site_deduction_coin") val siteDeductionCoin: Int?,
    @SerializedName("musician_coin") val musicianCoin: Int?,
    @SerializedName("is_settled") val isSettled: Boolean?,
    @SerializedName("settled_at") val settledAt: String?,
    @SerializedName("settlement_method_label") val settlementMethodLabel: String?,
)
