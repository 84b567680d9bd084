package com.aldenor.app

import com.aldenor.app.player.PlayerHolder

/** 释放时清空列表循环切曲回调。 */
class PlayerRouteListLoopReset(
    private val playerHolder: PlayerHolder,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition; the handler stays null afterwards.
        playerHolder.listLoopAdvanceHandler = null
    }
}
