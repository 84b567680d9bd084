/*
 * Keeps one access token in private SharedPreferences. init must run first; until then reads
 * return an empty string and writes are dropped.
 */
package com.aldenor.app.api

import android.content.Context

/** 持久化保存 Bearer 访问令牌。 */
object AuthTokenStore {
    private const val PREFS = "aldenor_auth"
    private const val KEY = "aldenor_access_token"

    @Volatile
    private var appCtx: Context? = null

    fun init(context: Context) {
        // Later calls keep the first application context.
        if (appCtx != null) return
        appCtx = context.applicationContext
    }

    val token: String get() {
        val ctx = appCtx ?: return ""
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "")
            ?.trim()
            .orEmpty()
    }

    fun setToken(token: String?) {
        val ctx = appCtx ?: return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            // A null or blank input deletes the key, so clear() and an empty token behave alike.
            if (token.isNullOrBlank()) {
                remove(KEY)
            } else {
                putString(KEY, token.trim())
            }
            // apply updates memory at once and writes to disk in the background.
            apply()
        }
    }

    fun clear() = setToken(null)
}
