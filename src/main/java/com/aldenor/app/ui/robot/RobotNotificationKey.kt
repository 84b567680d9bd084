package com.aldenor.app.ui.robot

import com.aldenor.app.models.RobotNotificationItem

internal object RobotNotificationKey : (RobotNotificationItem) -> Any {
    /**
     * Uses the id unchanged as the key.
     */
    override fun invoke(dto: RobotNotificationItem): Any = dto.id
}
