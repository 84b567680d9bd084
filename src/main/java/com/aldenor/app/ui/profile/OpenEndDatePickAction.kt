/*
 * Opens the date picker for the end date by setting the open-picker target to END.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class OpenEndDatePickAction(private val datePickerTarget: MutableState<DatePickTarget?>)
: () -> Unit {
    override fun invoke() {
        datePickerTarget.value = DatePickTarget.END
    }
}
