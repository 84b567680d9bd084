/*
 * Reads all bytes at the URI, or null when no stream opens.
 */
package com.aldenor.app.ui

import android.content.ContentResolver
import android.net.Uri

suspend fun readAvatarBytes(cr: ContentResolver, uri: Uri): ByteArray? =
    cr.openInputStream(uri)?.use { it.readBytes() }
