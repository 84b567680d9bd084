/*
 * Opens the date picker for the start date by setting the shared picker target to START.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class OpenStartDatePickAction(private val datePickerTarget: MutableState<DatePickTarget?>)
: () -> Unit {
    override fun invoke() {
        datePickerTarget.value = DatePickTarget.START
    }
}
