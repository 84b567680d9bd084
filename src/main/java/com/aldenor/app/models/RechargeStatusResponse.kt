/*
 * Reply giving a recharge order's status. The snake_case keys map to camelCase fields, and every
 * field is nullable with a null default.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class RechargeStatusResponse(
    @SerializedName("order_id")
    val orderId: Int? = null,
    val status: String? = null,
    @SerializedName("coin_amount")
    val coinAmount: Int? = null,
    @SerializedName("amount_rmb")
    val amountRmb: Double? = null,
    val error: String? = null
)
