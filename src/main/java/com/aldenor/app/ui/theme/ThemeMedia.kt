/*
 * Builds an upload URL from a trimmed name; null or blank gives null.
 */
package com.aldenor.app.ui.theme

fun String?.themeUploadUrl(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }?.let { "https://www.app-host.example/static/uploads/$it" }
