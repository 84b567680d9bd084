/*
 * Resets the start-date filter: invoking it writes null into the shared start-date state.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal class ClearStartDateAction(private val dateStart: MutableState<LocalDate?>)
: () -> Unit {
    override fun invoke() {
        dateStart.value = null
    }
}
