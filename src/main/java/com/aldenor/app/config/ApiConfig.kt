/*
 * Holds the server base address and the three network timeout values.
 */
package com.aldenor.app.config

object ApiConfig {
    const val BASE_URL = "https://www.aldenor.example"

    const val CONNECT_TIMEOUT = 15L
    const val READ_TIMEOUT = 120L
    const val WRITE_TIMEOUT = 120L
}
