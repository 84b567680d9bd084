/*
 * Request body for an email change, sending verification_code beside the new email.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class ChangeEmailRequest(
    val email: String,
    @SerializedName("verification_code")
    val verificationCode: String
)
