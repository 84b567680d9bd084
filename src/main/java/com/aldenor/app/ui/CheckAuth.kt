/*
 * Loads the current user into the view model and refreshes coin logs when one is returned; a
 * failed response clears user and coin-log state.
 */
package com.aldenor.app.ui

import com.aldenor.app.api.ApiClient
import java.util.concurrent.CancellationException

suspend fun AuthViewModel.checkAuth(seq: Int) {
    try {
        val resp = ApiClient.api.me()
        // A newer auth check has started; drop this result.
        if (seq != authCheckSeq.get()) return
        if (resp.isSuccessful) {
            _user.value = resp.body()?.user
            if (_user.value != null) refreshCoinLogs()
        } else {
            _user.value = null
            _coinLogs.value = emptyList()
            _coinLogsError.value = null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // A stale exception must not clear a user set by a newer check.
        if (seq != authCheckSeq.get()) return
        _user.value = null
    }
}
