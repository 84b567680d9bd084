package com.aldenor.app.ui.robot

import com.aldenor.app.models.RobotNotificationItem

private object RobotNotificationKey : (RobotNotificationItem) -> Any? {
    /**
     * Uses the id unchanged, so items without an id get a null key.
     */
    override fun invoke(dto: RobotNotificationItem): Any? = dto.id
}
