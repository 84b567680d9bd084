/*
 * Holds one announcement parsed from JSON, with created_at mapped onto createdAt.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

data class Announcement(
    val id: Int,
    val title: String?,
    val content: String?,
    val audience: String? = null,
    @SerializedName("created_at")
    val createdAt: String?
)
