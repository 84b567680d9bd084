/*
 * Effect result whose dispose removes the held observer from the activity's lifecycle, so it gets
 * no more lifecycle events after the effect is disposed.
 */
package com.aldenor.app.ui.local

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
