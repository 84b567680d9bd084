/*
 * Clears the chosen end date by setting the shared end-date state to null.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal class ClearEndDateAction(private val dateEnd: MutableState<LocalDate?>)
: () -> Unit {
    override fun invoke() {
        dateEnd.value = null
    }
}
