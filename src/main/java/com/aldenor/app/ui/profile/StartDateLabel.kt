/*
 * Label for the start-date button. It shows the chosen start date as year-month-day text, or a
 * placeholder while no start date is set.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal class StartDateLabel(private val dateStart: MutableState<LocalDate?>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(dateStart.value?.toString() ?: "开始日期")
    }
}
