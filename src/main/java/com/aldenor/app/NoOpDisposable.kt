/*
 * Effect result whose dispose does nothing, used by effects that have nothing to undo.
 */
package com.aldenor.app

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() { }
}
