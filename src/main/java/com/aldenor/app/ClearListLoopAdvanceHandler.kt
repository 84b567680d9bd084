package com.aldenor.app

import androidx.compose.runtime.DisposableEffectResult
import com.aldenor.app.player.PlayerHolder

/**
 * Effect cleanup that detaches the list-loop advance handler from the holder.
 */
internal class ClearListLoopAdvanceHandler(private val holder: PlayerHolder) : DisposableEffectResult {
    override fun dispose() {
        holder.listLoopAdvanceHandler = null
    }
}
