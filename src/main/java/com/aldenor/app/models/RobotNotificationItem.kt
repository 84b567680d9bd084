/*
 * Models one notification, with snake_case JSON keys mapped onto camelCase fields.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default; isRead defaults to false when omitted.
 */
data class RobotNotificationItem(
    val id: Int,
    val title: String?,
    val content: String?,
    @SerializedName("link_type") val linkType: String? = null,
    @SerializedName("link_id") val linkId: Int? = null,
    @SerializedName("is_read") val isRead: Boolean? = false,
    @SerializedName("created_at") val createdAt: String? = null,
)
