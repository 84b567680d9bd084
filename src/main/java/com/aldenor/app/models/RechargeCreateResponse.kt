/*
 * Reply to creating a recharge order. The snake_case JSON keys map to camelCase fields, and every
 * field defaults to null, so a reply with only an error still fits.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class RechargeCreateResponse(
    @SerializedName("order_id")
    val orderId: Int? = null,
    @SerializedName("qr_code_url")
    val qrCodeUrl: String? = null,
    @SerializedName("amount_rmb")
    val amountRmb: Double? = null,
    @SerializedName("coin_amount")
    val coinAmount: Int? = null,
    val error: String? = null
)
