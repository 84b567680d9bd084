package com.aldenor.app

import androidx.navigation.PopUpToBuilder

/**
 * popUpTo options lambda that asks for the state of popped back stack entries to be saved.
 */
internal object PopUpToSaveStateBuilder : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) { popUpTo.saveState = true }
}
