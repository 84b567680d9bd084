/*
 * Carries a user's musician-application state with profile details, any rejection reason and an
 * isMusician flag; every field may be null.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class MusicianStatusResponse(
    val status: String?,
    val message: String? = null,
    @SerializedName("stage_name") val stageName: String?,
    val intro: String?,
    @SerializedName("reject_reason") val rejectReason: String?,
    @SerializedName("applied_at") val appliedAt: String?,
    @SerializedName("is_musician") val isMusician: Boolean?
)
