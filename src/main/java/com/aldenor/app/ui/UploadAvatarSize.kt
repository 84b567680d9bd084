/*
 * Reads a URI's byte size via a read-only descriptor, else -1.
 */
package com.aldenor.app.ui

import android.content.ContentResolver
import android.net.Uri

internal fun uploadAvatarSize(resolver: ContentResolver, uri: Uri): Long {
    return resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
}
