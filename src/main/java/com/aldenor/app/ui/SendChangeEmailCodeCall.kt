/*
 * Requests a verification code for a new email, running only the network call on the IO dispatcher
 * so onResult runs back on the caller's context, with a message on success or an error otherwise.
 */
package com.aldenor.app.ui

import com.aldenor.app.api.ApiClient
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.SendCodeRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendChangeEmailCodeCall(newEmail: String, onResult: (msg: String?, err: String?) -> Unit) {
    try {
        val resp = withContext(Dispatchers.IO) {
            ApiClient.api.sendChangeEmailCode(SendCodeRequest(newEmail.trim()))
        }
        val body = resp.body()
        // Success needs HTTP success, a body and a success flag of true; a null flag counts as
        // failure.
        if (resp.isSuccessful && body != null && body.success == true) {
            onResult(body.message?.ifBlank { null } ?: "验证码已发送", null)
        } else {
            // Every failure path passes a non-null error.
            onResult(null, body?.error ?: resp.backendErrorMessage() ?: "发送失败")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onResult(null, e.message ?: "网络错误")
    }
}
