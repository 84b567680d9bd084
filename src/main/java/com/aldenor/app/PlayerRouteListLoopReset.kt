package com.aldenor.app

import androidx.compose.runtime.DisposableEffectResult
import com.aldenor.app.player.PlayerHolder

/** 释放时清空列表循环切曲回调。 */
class PlayerRouteListLoopReset(
    private val playerHolder: PlayerHolder,
    private val handler: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, which may come after the next route has set
        // its own handler: only this effect's handler is cleared.
        if (playerHolder.listLoopAdvanceHandler === handler) playerHolder.listLoopAdvanceHandler = null
    }
}
