/*
 * The current user's profile, with snake_case JSON keys mapped onto camelCase properties through
 * SerializedName.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class MeUser(
    val id: Int,
    val username: String?,
    val nickname: String? = null,
    val email: String?,
    val avatar: String?,
    @SerializedName("coin_balance")
    val coinBalance: Double? = 0.0,
    @SerializedName("coin_name")
    val coinName: String?,
    @SerializedName("is_musician")
    val isMusician: Boolean? = false,
)
