/*
 * A DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package com.aldenor.app.ui.mv

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposable : DisposableEffectResult {
    override fun dispose() { /* no-op */ }
}
