/*
 * Request body that carries a new nickname under the JSON key "nickname".
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class PatchNicknameRequest(
    @SerializedName("nickname")
    val nickname: String
)
