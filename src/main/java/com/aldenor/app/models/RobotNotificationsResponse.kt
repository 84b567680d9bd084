/*
 * Pairs an unread count, which defaults to zero, with a nullable notification list.
 */
package com.aldenor.app.models

data class RobotNotificationsResponse(
    val unread: Int? = 0,
    val list: List<RobotNotificationItem>? = null,
)
