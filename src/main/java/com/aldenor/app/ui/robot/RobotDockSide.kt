package com.aldenor.app.ui.robot

/**
 * 音乐机器人悬浮窗的贴边方向。
 */
internal enum class RobotDockSide {
  /** 不贴边。 */
  None,
  /** 贴左边框。 */
  Left,
  /** 贴右边框。 */
  Right
}
