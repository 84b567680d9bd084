package com.aldenor.app

import androidx.compose.runtime.DisposableEffectResult
import com.aldenor.app.player.PlayerHolder

/**
 * Effect cleanup that detaches the list-loop advance handler from the holder.
 */
internal class ClearListLoopAdvanceHandler(private val holder: PlayerHolder, private val handler: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // The player route may already have set its own handler; only this one is cleared.
        if (holder.listLoopAdvanceHandler === handler) holder.listLoopAdvanceHandler = null
    }
}
