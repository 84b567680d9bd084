/*
 * Renders a wallet screen with the signed-in user's coin balance, a recharge entry point and a
 * collapsible list of recent coin log entries. CoinWalletScreen collects the user, coin log, log
 * coin name and log error flows from AuthViewModel as Compose state, so any change in them redraws
 * the screen, and a lifecycle observer asks the view model to reload the logs on resume. Without a
 * user, only a sign-in prompt is shown. The recharge button sets local state that opens
 * ProfileRechargeSheet, whose paid callback asks again for auth and logs. CoinLogRow draws each
 * log entry, formatting time and kind through CoinLogUi and coloring the signed amount.
 */
package com.aldenor.app.ui.profile

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.aldenor.app.models.CoinLogItem
import com.aldenor.app.models.Theme
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.profileGlassTopBarColors
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoinWalletScreen(
    authViewModel: AuthViewModel,
    theme: Theme?,
    onBack: () -> Unit,
    onOpenCoinLogs: () -> Unit,
) {
    val context = LocalContext.current
    val metrics = LocalAppLayoutMetrics.current
    // Any trailing '/' is stripped before the value is passed to the recharge sheet as its base
    // URL.
    val siteUrl = "https://www.coinsite.example".trimEnd('/')
    val user by authViewModel.user.collectAsState()
    val coinLogs by authViewModel.coinLogs.collectAsState()
    val coinLogsCoinName by authViewModel.coinLogsCoinName.collectAsState()
    val coinLogsError by authViewModel.coinLogsError.collectAsState()
    // Both flags use plain remember, so they reset whenever this composable leaves and re-enters
    // composition; the log section starts expanded.
    var logsExpanded by remember { mutableStateOf(true) }
    var showRechargeSheet by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reload the coin logs whenever the screen is resumed while a user is signed in.
    DisposableEffect(lifecycleOwner, user?.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The user check reads the collected state when the event fires, so a resume while
                // signed out asks for no refresh.
                if (user != null) authViewModel.refreshCoinLogs()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // When the effect starts while the lifecycle is already at least RESUMED and a user is
        // present, a refresh is requested at once instead of waiting for the next resume.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && user != null) {
            authViewModel.refreshCoinLogs()
        }
        // Removing the observer on dispose keeps an old observer from issuing refreshes after the
        // key changes or the screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                colors = profileGlassTopBarColors(),
            )
        },
    ) { padding ->
        val u = user
        if (u == null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("请先登录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Blank names count as missing: a user name of "  " falls through to the theme's name,
            // and if that is also null or blank the fixed default is used.
            val coinName = u.coinName?.takeIf { it.isNotBlank() }
                ?: theme?.coinName?.takeIf { it.isNotBlank() }
                ?: "乐币"
            // A null balance shows as 0, and toInt truncates toward zero, so 12.9 displays as 12
            // and -1.5 as -1.
            val balance = (u.coinBalance ?: 0.0).toInt()
            // With no theme, one coin per unit of currency is assumed.
            val rmbPerCoin = theme?.rmbPerCoinNonZero() ?: 1.0

            Column(
                modifier = Modifier
                    .padding(padding)
                    .then(if (metrics.formMaxWidth != null) Modifier.widthIn(max = metrics.formMaxWidth!!) else Modifier)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = metrics.horizontalPadding, vertical = 16.dp),
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text("乐币余额", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "$balance $coinName",
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                        Spacer(Modifier.height(10.dp))
                        OutlinedButton(
                            onClick = { showRechargeSheet = true },
                        ) { Text("充值") }
                        Spacer(Modifier.height(6.dp))
                        // The hint multiplies 10 by the rate and rounds to the nearest whole coin:
                        // a rate of 10.0 shows 100, and 0.25 gives 2.5, which roundToInt rounds up
                        // to 3.
                        Text(
                            "10 元 ≈ ${(10 * rmbPerCoin).roundToInt()} $coinName（以站点配置为准）",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 10.dp),
                            color = themedGlassOutlineColor(alpha = 0.15f),
                        )
                        // The whole header row is the tap target, and each tap flips the expanded
                        // flag and the chevron icon.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { logsExpanded = !logsExpanded },
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("乐币消费明细", style = MaterialTheme.typography.titleSmall)
                            Icon(
                                imageVector = if (logsExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                contentDescription = null,
                            )
                        }
                        if (logsExpanded) {
                            Spacer(Modifier.height(8.dp))
                            Column(Modifier.fillMaxWidth()) {
                                val err = coinLogsError
                                val logs = coinLogs
                                // The branches are checked in order, so an error message replaces
                                // the list even when older logs are still held, and an empty list
                                // with no error shows the placeholder text.
                                when {
                                    err != null -> Text(
                                        err,
                                        color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    logs.isEmpty() -> Text(
                                        "暂无消费记录",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    else -> logs.take(20).forEach { line -> CoinLogRow(line, coinLogsCoinName) }
                                }
                            }
                            // A manual refresh goes through the same view model call as the
                            // lifecycle-driven reload, so its result arrives through the same
                            // collected flows.
                            TextButton(
                                onClick = { authViewModel.refreshCoinLogs() },
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            ) { Text("刷新") }
                            TextButton(
                                onClick = onOpenCoinLogs,
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            ) { Text("查看全部") }
                        }
                    }
                }
            }
        }
    }

    // The sheet is drawn outside the Scaffold, on top of the screen, and can only be opened from
    // the balance card, which exists only while a user is present.
    if (showRechargeSheet) {
        ProfileRechargeSheet(
            theme = theme,
            baseUrl = siteUrl,
            onDismiss = { showRechargeSheet = false },
            onPaid = {
                Toast.makeText(context, "充值成功", Toast.LENGTH_SHORT).show()
                authViewModel.checkAuth()
                authViewModel.refreshCoinLogs()
                showRechargeSheet = false
            },
        )
    }
}

@Composable
private fun CoinLogRow(item: CoinLogItem, coinName: String?) {
    // A missing amount is treated as 0. Positive values get a "+" prefix and the tertiary color,
    // while zero and negative values use the error color; negatives already carry their own minus
    // sign, so 5 shows "+5", -3 shows "-3" and 0 shows "0".
    val amt = item.amount ?: 0
    val color = if (amt > 0) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.error
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted column takes all the width the amount text leaves over, which keeps the
        // amount aligned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                CoinLogUi.formatTimeShort(item.createdAt),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(CoinLogUi.kindLabel(item.kind), style = MaterialTheme.typography.bodySmall)
        }
        Text(
            "${if (amt > 0) "+" else ""}$amt $coinName",
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
