/*
 * Request to create a recharge order with an amount and a channel name.
 */
package com.aldenor.app.models

data class RechargeCreateRequest(
    val amount: Int,
    val channel: String
)
