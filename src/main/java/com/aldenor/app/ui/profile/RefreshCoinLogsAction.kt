/*
 * Click handler that asks the auth view model to refresh the coin logs.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.ui.AuthViewModel

internal class RefreshCoinLogsAction(private val authViewModel: AuthViewModel)
: () -> Unit {
    override fun invoke() {
        authViewModel.refreshCoinLogs()
    }
}
