package com.aldenor.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Second no-op effect result; disposing it releases nothing.
 */
internal class NoOpDisposableSecond : DisposableEffectResult {
    override fun dispose() { }
}
