/*
 * Holds one immutable snapshot of the music robot panel's notification list, unread count, chat
 * history and loading, sending and error flags; aiAvailable stays null until something sets it.
 */
package com.aldenor.app.ui.robot

import com.aldenor.app.models.RobotChatMessageDto
import com.aldenor.app.models.RobotNotificationItem

data class MusicRobotUiState(
  val notifications: List<RobotNotificationItem> = emptyList(),
  val unread: Int = 0,
  val chatMessages: List<RobotChatMessageDto> = emptyList(),
  val aiAvailable: Boolean? = null,
  val notifyLoading: Boolean = false,
  val chatLoading: Boolean = false,
  val sending: Boolean = false,
  val chatError: String? = null
)
