/*
 * Builds one shared OkHttp client with timeouts and a bearer-token interceptor, then creates the
 * Retrofit service from it on first use; init and clearAuthToken hand off to AuthTokenStore.
 */
package com.aldenor.app.api

import android.content.Context
import com.aldenor.app.config.ApiConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The Retrofit client of the backend; the JVM property aldenor.api.base_url overrides the host. */
object ApiClient {
    /**
     * Created once with the object; the ApiConfig timeout values are read as seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(ApiConfig.CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(ApiConfig.READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(ApiConfig.WRITE_TIMEOUT, TimeUnit.SECONDS)
        .addInterceptor(BearerTokenInterceptor())
        .build()

    val api: ApiService by lazy {
        // Read only on the first access of api, so setting the property after that has no effect.
        val base = System.getProperty("aldenor.api.base_url") ?: ApiConfig.BASE_URL
        Retrofit.Builder()
            .baseUrl(base.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun init(context: Context) = AuthTokenStore.init(context)

    fun clearAuthToken() = AuthTokenStore.clear()
}
