package com.aldenor.app.ui.profile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.aldenor.app.models.CoinLogItem
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.profileGlassTopBarColors
import java.time.LocalDate

/** Kind filter chips: the value CoinLogUi.filter takes, and the chip's label. */
private val coinLogKindFilters = listOf(
    "" to "全部",
    "recharge" to "充值",
    "deduct" to "消费",
    "adjust" to "调整",
)

/** 全部乐币明细：类型、日期范围与描述关键词筛选。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoinLogsScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
) {
    val metrics = LocalAppLayoutMetrics.current
    val coinLogs by authViewModel.coinLogs.collectAsState()
    val coinName = authViewModel.coinLogsCoinName.collectAsState()
    val coinLogsError by authViewModel.coinLogsError.collectAsState()
    val kindFilter = remember { mutableStateOf("") }
    val dateStart = remember { mutableStateOf<LocalDate?>(null) }
    val dateEnd = remember { mutableStateOf<LocalDate?>(null) }
    val descKeyword = remember { mutableStateOf("") }
    val datePickerTarget = remember { mutableStateOf<DatePickTarget?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) authViewModel.refreshCoinLogs()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        CoinLogsScreenObserverDisposable(lifecycleOwner, observer)
    }

    val filtered: List<CoinLogItem> = remember(coinLogs, kindFilter.value, dateStart.value, dateEnd.value, descKeyword.value) {
        CoinLogUi.filter(coinLogs, kindFilter.value, dateStart.value, dateEnd.value, descKeyword.value)
    }

    Scaffold(
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        topBar = {
            TopAppBar(
                title = { Text("乐币消费明细") },
                navigationIcon = { CoinLogsNavigationIcon(onBack)() },
                actions = { with(CoinLogsRefreshAction(authViewModel)) { invoke() } },
                colors = profileGlassTopBarColors(),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = metrics.horizontalPadding),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                coinLogKindFilters.forEach { (value, label) ->
                    FilterChip(
                        selected = kindFilter.value == value,
                        onClick = KindFilterSelectAction(value, kindFilter),
                        label = { FilterChipLabel(label)() },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = OpenStartDatePickAction(datePickerTarget), modifier = Modifier.weight(1f)) {
                    with(StartDateLabel(dateStart)) { invoke() }
                }
                if (dateStart.value != null) {
                    IconButton(onClick = ClearStartDateAction(dateStart)) { Icon(Icons.Default.Close, contentDescription = null) }
                }
                OutlinedButton(onClick = OpenEndDatePickAction(datePickerTarget), modifier = Modifier.weight(1f)) {
                    with(EndDateLabel(dateEnd)) { invoke() }
                }
                if (dateEnd.value != null) {
                    IconButton(onClick = ClearEndDateAction(dateEnd)) { Icon(Icons.Default.Close, contentDescription = null) }
                }
            }
            OutlinedTextField(
                value = descKeyword.value,
                onValueChange = DescKeywordChangeAction(descKeyword),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("描述关键词") },
                singleLine = true,
            )
            val err = coinLogsError
            when {
                err != null -> Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                filtered.isEmpty() -> Text(
                    "暂无消费记录",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    content = CoinLogListContent(filtered, coinName),
                )
            }
        }
    }

    val target = datePickerTarget.value
    if (target != null) {
        val datePickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = DatePickDismissAction(datePickerTarget),
            confirmButton = {
                TextButton(onClick = DatePickConfirmAction(datePickerState, target, dateStart, dateEnd, datePickerTarget)) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = DatePickDismissAction(datePickerTarget)) { Text("取消") }
            },
        ) {
            DatePicker(state = datePickerState)
        }
    }
}

/** 明细表格的一行：时间与类型、描述、金额。 */
@Composable
internal fun CoinLogTableRow(item: CoinLogItem, coinName: String) {
    val amt = item.amount ?: 0
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                CoinLogUi.formatTimeFull(item.createdAt),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(CoinLogUi.kindLabel(item.kind), style = MaterialTheme.typography.bodySmall)
            Text(CoinLogUi.descText(item), style = MaterialTheme.typography.bodySmall)
        }
        Text(
            "${if (amt > 0) "+" else ""}$amt $coinName",
            color = if (amt > 0) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
