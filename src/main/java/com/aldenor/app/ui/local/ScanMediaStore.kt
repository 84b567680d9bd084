/*
 * Returns the songs LocalAudioScanner finds; any thrown error gives an empty list, which looks the
 * same as finding none.
 */
package com.aldenor.app.ui.local

import android.content.Context
import com.aldenor.app.models.Song
import com.aldenor.app.util.LocalAudioScanner

internal suspend fun scanMediaStore(ctx: Context): List<Song> =
    try {
        LocalAudioScanner.scanMusicAudio(ctx)
    } catch (_: Throwable) {
        emptyList()
    }
