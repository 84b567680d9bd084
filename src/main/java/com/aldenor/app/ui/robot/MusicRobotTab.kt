/*
 * Lists the two tabs the music robot panel can show.
 */
package com.aldenor.app.ui.robot

enum class MusicRobotTab {
  Notify, Chat
}
