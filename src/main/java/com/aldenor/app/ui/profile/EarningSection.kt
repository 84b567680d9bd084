/*
 * Renders the trailing block of the songs list: spacing, a faint divider, a title, then either an
 * empty-state line or one row per monthly earning record.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldenor.app.models.MusicianEarningMonthDto
import com.aldenor.app.ui.theme.themedGlassOutlineColor

/** LazyColumn 末尾 item：月对账区（Spacer + Divider + 月对账列表 / 空态文案）。 */
internal class EarningSection(
    private val months: MutableState<List<MusicianEarningMonthDto>>,
    private val earnName: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Spacer(modifier = Modifier.height(20.dp))
        HorizontalDivider(color = themedGlassOutlineColor(0.12f))
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = "乐币收入（按月对账）", style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.height(8.dp))
        // Reading months.value inside the composable subscribes this block to the state, so
        // replacing the list recomposes it; an empty list shows only the placeholder text.
        if (months.value.isEmpty()) {
            Text(
                text = "暂无乐币收入记录",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            for (m in months.value) {
                // Every row receives the same current earnName value, and an 8dp spacer follows
                // each row, including the last one.
                EarningMonthRow(m, earnName.value)
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}
