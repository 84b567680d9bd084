/*
 * Turns a failed Retrofit response's error body into a message, preferring the trimmed error
 * field, then message, then short raw text when parsing fails.
 */
package com.aldenor.app.api

import com.google.gson.Gson
import com.aldenor.app.models.MusicianSimpleResult

import okhttp3.ResponseBody

import retrofit2.Response

/** 解析后端错误 JSON（`MusicianSimpleResult`: `message`/`error`），解析失败时退回原始文本。 */
fun <T> Response<T>.backendErrorMessage(): String? {
    if (isSuccessful) return null
    val raw = try {
        errorBody()?.use { it.string() } ?: return null
    } catch (_: Exception) {
        return null
    }
    return try {
        val parsed = Gson().fromJson(raw, MusicianSimpleResult::class.java)
        val fromError = parsed?.error?.trim().orEmpty()
        if (fromError.isNotEmpty()) return fromError
        // Valid JSON with both fields blank yields null, not the raw text.
        parsed?.message?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        raw.trim().takeIf { it.isNotEmpty() && it.length <= 400 }
    }
}
