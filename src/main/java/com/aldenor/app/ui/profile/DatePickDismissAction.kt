/*
 * Closes the date picker without changing either date by clearing the open-picker target.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class DatePickDismissAction(private val datePickerTarget: MutableState<DatePickTarget?>)
: () -> Unit {
    override fun invoke() {
        datePickerTarget.value = null
    }
}
