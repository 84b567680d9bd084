/*
 * DisposableEffectResult whose dispose does nothing, for effects with no cleanup step.
 */
package com.aldenor.app.ui.local

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
