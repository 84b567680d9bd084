/*
 * Draws a text button inside a row that, when pressed, asks the view model to reload the coin logs
 * through RefreshCoinLogsAction.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.aldenor.app.ui.AuthViewModel

internal class CoinLogsRefreshAction(private val authViewModel: AuthViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        TextButton(onClick = RefreshCoinLogsAction(authViewModel)) { Text("刷新") }
    }
}
