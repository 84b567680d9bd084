/*
 * Cleanup result for a disposable effect: when the effect leaves composition or restarts, it
 * removes the lifecycle observer from the owner's lifecycle.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CoinLogsScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
