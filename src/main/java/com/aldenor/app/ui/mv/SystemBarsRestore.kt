/*
 * An effect result that, when disposed, shows the system bars again through the given insets
 * controller.
 */
package com.aldenor.app.ui.mv

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class SystemBarsRestore(private val controller: WindowInsetsControllerCompat) :
    DisposableEffectResult {
    override fun dispose() = controller.show(WindowInsetsCompat.Type.systemBars())
}
