/*
 * Shows a bottom sheet for buying coins, either as static contact instructions or as a three-step
 * API flow. In API mode the user picks an amount, then a payment channel. The channel click sends
 * a create-order request and, on success, stores the QR URL and order id, which moves the sheet to
 * the QR step. Storing those two values also restarts a keyed effect that polls the order status
 * and calls onPaid once it reports paid. All steps share the remembered state declared at the top,
 * so errors from order creation and from polling both land in createError.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.aldenor.app.api.ApiClient
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.RechargeCreateRequest
import com.aldenor.app.models.Theme

import java.net.URLEncoder

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the amount buttons' values from the theme, falling back to 10/30/50/100 when the list is
 * null or nothing usable remains.
 */
fun Theme.rechargeAmountInts(): List<Int> {
    // Each value is rounded, and values that roundToInt rejects (NaN) are dropped. Values rounding
    // to zero or below are then filtered out, so [9.6, 0.4, -5.0] yields [10].
    val parsed = rechargeAmounts?.mapNotNull { v ->
        runCatching { v.roundToInt() }.getOrNull()
    }?.filter { it > 0 }.orEmpty()
    return if (parsed.isNotEmpty()) parsed else listOf(10, 30, 50, 100)
}

/**
 * A null rate becomes 1.0, and anything below 0.01 (including zero and negatives) becomes 0.01, so
 * the price division below never divides by zero.
 */
fun Theme.rmbPerCoinNonZero(): Double = (rechargeRmbPerCoin ?: 1.0).coerceAtLeast(0.01)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileRechargeSheet(
    theme: Theme?,
    baseUrl: String,
    onDismiss: () -> Unit,
    onPaid: () -> Unit,
) {
    // Opens the sheet fully expanded instead of stopping at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Step 0 is amount selection, 1 is channel selection and 2 is the QR code. Only the buttons
    // move between them.
    var step by remember { mutableIntStateOf(0) }
    var selectedAmount by remember { mutableIntStateOf(0) }
    var selectedChannel by remember { mutableStateOf("") }
    // Zero means no order exists yet. The polling effect ignores it.
    var orderId by remember { mutableIntStateOf(0) }
    var qrUrl by remember { mutableStateOf<String?>(null) }
    var createError by remember { mutableStateOf<String?>(null) }
    var pollTimedOut by remember { mutableStateOf(false) }

    // A null theme, another mode, or an empty channel list all fall back to the static instruction
    // view.
    val isApi = theme?.rechargeMode == "api" && theme?.rechargeChannels?.isNotEmpty() == true
    val amounts = theme?.rechargeAmountInts() ?: listOf(10, 30, 50, 100)
    val rmbPer = theme?.rmbPerCoinNonZero() ?: 1.0
    val coinName = theme?.coinName?.takeIf { it.isNotBlank() } ?: "乐币"

    // 支付轮询：约 10 分钟（每 2.5s 一次，共 240 次）；新订单会重新开始
    LaunchedEffect(orderId, qrUrl) {
        // Copied into a local so every request in this run polls the order this effect was started
        // for.
        val oid = orderId
        // If a created order has no orderId, it stays 0 and no polling happens, although step 2
        // still shows the QR code.
        if (oid <= 0 || qrUrl == null) return@LaunchedEffect
        // Resets the timeout notice so that a new order does not inherit the previous order's
        // timeout.
        pollTimedOut = false
        repeat(240) {
            delay(2500)
            try {
                val resp = withContext(Dispatchers.IO) {
                    ApiClient.api.rechargeStatus(oid)
                }
                val body = resp.body()
                // A paid status ends polling for good. onPaid is left to decide what happens to
                // the sheet.
                if (resp.isSuccessful && body?.status == "paid") {
                    onPaid()
                    return@LaunchedEffect
                }
                // An error field on a successful response is final: it is shown and polling stops.
                body?.error?.let { err ->
                    if (resp.isSuccessful) {
                        createError = err
                        return@LaunchedEffect
                    }
                }
                // A 401 or a readable backend message stops polling. Other HTTP failures, thrown
                // exceptions and pending statuses fall through and retry on the next tick.
                if (!resp.isSuccessful) {
                    if (resp.code() == 401) {
                        createError = "登录已过期，请关闭充值页后重新登录"
                        return@LaunchedEffect
                    }
                    resp.backendErrorMessage()?.takeIf { it.isNotBlank() }?.let { msg ->
                        createError = msg
                        return@LaunchedEffect
                    }
                }
            } catch (_: Exception) {}
        }
        // Reached only after every attempt ran without a stop condition. The QR step then shows
        // the timeout notice.
        pollTimedOut = true
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // The 520 dp cap together with verticalScroll keeps long content (a large instruction
        // image, many channels) scrollable inside the sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState())
        ) {
            if (!isApi) {
                Text(
                    theme?.coinRechargeText?.takeIf { it.isNotBlank() } ?: "乐币充值请联系站长或客服",
                    style = MaterialTheme.typography.bodyMedium,
                )
                theme?.coinRechargeImage?.trim()?.takeIf { it.isNotEmpty() }?.let { src ->
                    Spacer(Modifier.height(12.dp))
                    // Absolute http/https sources are used as-is. Relative ones are resolved under
                    // the site path, so "/img/pay.png" becomes "$baseUrl/site/img/pay.png".
                    AsyncImage(
                        model = if (src.startsWith("http")) src else "$baseUrl/site/${src.trimStart('/')}",
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Button(onClick = onDismiss) { }
            } else if (step == 0) {
                Text("选择充值额度", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                for (amt in amounts) {
                    // The price is the coin amount divided by the rate, rounded to two decimals.
                    // For example, 10 coins at rate 3.0 gives 3.333…, which becomes 333 after ×100
                    // and rounding, so 3.33 is shown.
                    val rmb = (amt / rmbPer * 100.0).roundToInt() / 100.0
                    OutlinedButton(
                        onClick = {
                            selectedAmount = amt
                            step = 1
                        },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    ) {
                        Text("$amt $coinName（$rmb 元）")
                    }
                }
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onDismiss) { }
            } else if (step == 1) {
                Text("选择支付方式", style = MaterialTheme.typography.titleMedium)
                // Shows a creation failure above the channels. The button only clears the message;
                // the user retries by tapping a channel again.
                if (createError != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(createError!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = { createError = null }) { }
                    Spacer(Modifier.height(8.dp))
                }
                Spacer(Modifier.height(12.dp))
                val channels = theme?.rechargeChannels
                if (!channels.isNullOrEmpty()) {
                    for (ch in channels) {
                        val label = when (ch) {
                            "wechat" -> "微信支付"
                            "alipay" -> "支付宝支付"
                            else -> ch
                        }
                        OutlinedButton(
                            onClick = {
                                selectedChannel = ch
                                scope.launch {
                                    // Cleared first so that a stale failure does not linger while
                                    // the new request runs.
                                    createError = null
                                    try {
                                        // The blocking network call runs on the IO dispatcher.
                                        // State is written back after withContext returns to the
                                        // launching scope.
                                        val resp = withContext(Dispatchers.IO) {
                                            ApiClient.api.rechargeCreate(
                                                RechargeCreateRequest(selectedAmount, ch)
                                            )
                                        }
                                        val body = resp.body()
                                        val url = body?.qrCodeUrl
                                        if (resp.isSuccessful && url != null) {
                                            // qrUrl and orderId are set together without
                                            // suspending in between, so the polling effect sees
                                            // the new pair on the next recomposition.
                                            qrUrl = url
                                            orderId = body?.orderId ?: 0
                                            step = 2
                                        } else {
                                            // Prefers the body's own error, then the backend error
                                            // parsed from the response, then a generic message.
                                            createError = body?.error
                                                ?: resp.backendErrorMessage()
                                                ?: "创建订单失败"
                                        }
                                    } catch (e: Exception) {
                                        createError = e.message ?: "网络错误"
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        ) { Text(label) }
                    }
                } else {
                    Text(
                        "暂未配置支付方式，请稍后再试或联系站长",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Returns to amount selection. The chosen channel and any existing order stay in
                // state until overwritten.
                TextButton(onClick = { step = 0 }) { }
            } else if (step == 2 && qrUrl != null) {
                // In this step, createError can only come from the polling effect.
                if (createError != null) {
                    Text(
                        createError!!,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Text(
                    when (selectedChannel) {
                        "wechat" -> "请使用微信扫码支付"
                        "alipay" -> "请使用支付宝扫码支付"
                        else -> "请扫码完成支付"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                // qrUrl is a delegated state property, so the null check above cannot smart-cast
                // it. requireNotNull supplies the non-null value.
                val url = requireNotNull(qrUrl)
                // The payment URL is UTF-8 URL-encoded so that its own query characters stay
                // inside the data parameter. The external service returns a 220×220 image, shown
                // in a 220 dp box with Fit scaling.
                val qrImg = "https://api.qrserver.com/v1/create-qr-code/?size=220x220&data=${URLEncoder.encode(url, Charsets.UTF_8.name())}"
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = qrImg,
                        contentDescription = "收款码",
                        modifier = Modifier.size(220.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "$selectedAmount $coinName",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown only after polling has exhausted its attempts without a result or a
                // stopping error.
                if (pollTimedOut) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "长时间未检测到支付结果，若已付款请稍后刷新乐币余额或联系客服",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Button(onClick = onDismiss) { }
            }
            // Bottom padding applies in every mode, including the static instruction view.
            Spacer(Modifier.height(24.dp))
        }
    }
}
