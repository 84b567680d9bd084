/*
 * Application subclass that initializes the API client once at process start.
 */
package com.aldenor.app

import android.app.Application

import com.aldenor.app.api.ApiClient

class AldeNorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
    }
}
