/*
 * Handles the confirm button of a date picker dialog. It copies the picked day into the start or
 * end date state, as chosen by the target, then closes the dialog by clearing the open-picker
 * state.
 */
package com.aldenor.app.ui.profile

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickConfirmAction(
    private val datePickerState: DatePickerState,
    private val target: DatePickTarget,
    private val dateStart: MutableState<LocalDate?>,
    private val dateEnd: MutableState<LocalDate?>,
    private val datePickerTarget: MutableState<DatePickTarget?>
)
: () -> Unit {
    override fun invoke() {
        val ms = datePickerState.selectedDateMillis
        // With no day picked, neither date changes, but the dialog still closes below. A value of
        // 0 ms, for example, turns into 1970-01-01.
        if (ms != null) {
            // The picker's millis are UTC midnight of the picked day, so they are read in UTC,
            // dropping the time of day.
            val picked = Instant.ofEpochMilli(ms)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
            // Only the bound named by target is written, and the other date keeps its value.
            when (target) {
                DatePickTarget.START -> dateStart.value = picked
                DatePickTarget.END -> dateEnd.value = picked
            }
        }
        datePickerTarget.value = null
    }
}
