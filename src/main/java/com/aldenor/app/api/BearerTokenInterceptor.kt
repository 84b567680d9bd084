/*
 * Reads the stored token on each request and adds it as a Bearer Authorization header when it is
 * non-empty; otherwise the request passes through unchanged.
 */
package com.aldenor.app.api

import okhttp3.Interceptor
import okhttp3.Response

class BearerTokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val t = AuthTokenStore.token
        if (t.isNotEmpty()) {
            // header() replaces any Authorization value the request already had.
            val req = chain.request().newBuilder()
                .header("Authorization", "Bearer $t")
                .build()
            return chain.proceed(req)
        }
        return chain.proceed(chain.request())
    }
}
