package com.aldenor.app

internal object PopUpToSaveStateBuilder : (androidx.navigation.PopUpToBuilder) -> Unit {
    /**
     * Saves the state of popped destinations so going back to a tab restores it.
     */
    override fun invoke(popUpTo: androidx.navigation.PopUpToBuilder) { popUpTo.saveState = true }
}
