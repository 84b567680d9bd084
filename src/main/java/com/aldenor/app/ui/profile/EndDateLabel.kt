/*
 * Label for the end-date button. It shows the chosen end date as year-month-day text, or a
 * placeholder while the state is null.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal class EndDateLabel(private val dateEnd: MutableState<LocalDate?>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(dateEnd.value?.toString() ?: "结束日期")
    }
}
