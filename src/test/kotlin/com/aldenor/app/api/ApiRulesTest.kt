/*
 * Checks two API helpers on their own: BearerTokenInterceptor, which adds an Authorization header
 * from AuthTokenStore, and backendErrorMessage, which takes a message out of a failed Retrofit
 * response. Each header check sends one real OkHttp call to a local MockWebServer, and tearDown
 * clears the stored token and shuts the server so no test leaves state behind.
 */
package com.aldenor.app.api

import androidx.test.core.app.ApplicationProvider
import com.aldenor.app.models.SongsResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        AuthTokenStore.clear()
        server.shutdown()
    }

    private fun sendOne(): String? {
        server.enqueue(MockResponse().setBody("{}"))
        val client = OkHttpClient.Builder().addInterceptor(BearerTokenInterceptor()).build()
        client.newCall(Request.Builder().url(server.url("/api/me")).build()).execute().close()
        // takeRequest blocks until the call arrives, and the header is null when the interceptor
        // added none.
        return server.takeRequest().getHeader("Authorization")
    }

    @Test
    fun bearerHeaderIsSentOnlyWithAStoredTrimmedToken() {
        ApiClient.init(ApplicationProvider.getApplicationContext())
        assertNull(sendOne())

        AuthTokenStore.setToken("  abc123 ")
        assertEquals("abc123", AuthTokenStore.token)
        assertEquals("Bearer abc123", sendOne())

        // A blank token is kept as an empty string, and clearAuthToken after a real token also
        // leaves no header.
        AuthTokenStore.setToken("   ")
        assertEquals("", AuthTokenStore.token)
        AuthTokenStore.setToken("x")
        ApiClient.clearAuthToken()
        assertNull(sendOne())
    }

    private fun errorOf(code: Int, body: String): String? =
        Response.error<SongsResponse>(code, body.toResponseBody("application/json".toMediaType()))
            .backendErrorMessage()

    @Test
    fun backendErrorMessagePrefersErrorThenMessageThenShortRawText() {
        assertEquals("密码错误", errorOf(401, """{"success":false,"error":" 密码错误 ","message":"m"}"""))
        assertEquals("未找到", errorOf(404, """{"success":false,"error":"  ","message":"未找到"}"""))
        // A non-JSON body comes back trimmed, but 401 characters of raw text gives null, as does a
        // successful response.
        assertEquals("Bad Gateway", errorOf(502, " Bad Gateway "))
        assertNull(errorOf(500, "x".repeat(401)))
        assertNull(Response.success(SongsResponse(emptyList())).backendErrorMessage())
    }
}
