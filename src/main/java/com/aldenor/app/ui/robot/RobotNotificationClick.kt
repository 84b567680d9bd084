package com.aldenor.app.ui.robot

import com.aldenor.app.models.RobotNotificationItem

/**
 * Passes the item's id to the handler on each click.
 */
internal class RobotNotificationClick(
    private val onItemClick: (Int) -> Unit,
    private val item: RobotNotificationItem
) : () -> Unit {
    override fun invoke() {
        onItemClick(item.id)
    }
}
