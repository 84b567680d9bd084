/*
 * Keys a chat message by its id, or by its hashCode when the id is null.
 */
package com.aldenor.app.ui.robot

import com.aldenor.app.models.RobotChatMessageDto

internal object RobotChatMessageKey : (RobotChatMessageDto) -> Any {
    override fun invoke(dto: RobotChatMessageDto): Any = dto.id ?: dto.hashCode()
}
