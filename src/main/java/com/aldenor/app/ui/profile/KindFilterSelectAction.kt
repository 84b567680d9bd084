/*
 * Selects one kind filter option by writing its fixed value into the shared filter state.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class KindFilterSelectAction(
    private val value: String,
    private val kindFilter: MutableState<String>
)
: () -> Unit {
    override fun invoke() {
        kindFilter.value = value
    }
}
