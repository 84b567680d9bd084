/*
 * Lists shared-storage audio through MediaStore and turns each row into a Song with a numeric id
 * derived from its content URI. scanMusicAudio gets the collection URIs for the running API level
 * from externalAudioCollections, runs one filtered, title-sorted query per collection, and merges
 * the rows in a map keyed by URI string. playbackIdForLocalUri is also called by SafAudioScanner,
 * so both scanners give the same id for the same URI.
 */
package com.aldenor.app.util

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.aldenor.app.models.Song
import kotlin.math.abs

object LocalAudioScanner {

    /** 由 URI 哈希（FNV-1a）得到本地播放 id，落在 1_900_000_000 起的区间 */
    fun playbackIdForLocalUri(uri: Uri): Int {
        val raw = uri.toString()
        // The accumulator is a Long, so each multiply wraps at 64 bits, not 32.
        var h = 2166136261L
        for (i in raw.indices) {
            h = h xor raw[i].code.toLong()
            h *= 16777619L
        }
        // h % 100_000_000 lies within plus or minus 99,999,999, so abs plus the base gives
        // 1,900,000,000 to 1,999,999,999, which fits in an Int.
        return (1_900_000_000 + abs(h % 100_000_000)).toInt()
    }

    /**
     * Picks every external volume on API 30 and up, primary plus legacy external on API 29, and
     * legacy external only below that.
     */
    private fun externalAudioCollections(context: Context): List<Uri> =
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                val fromVolumes = MediaStore.getExternalVolumeNames(context).map { vol ->
                    MediaStore.Audio.Media.getContentUri(vol)
                }
                // If no volume names come back, the primary volume is used so the scan still runs
                // one query.
                fromVolumes.ifEmpty {
                    listOf(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                listOf(
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ).distinct()
            else -> listOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        }

    fun scanMusicAudio(context: Context): List<Song> {
        val resolver = context.contentResolver
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.MIME_TYPE,
        )
        val selection = """
            (
                ${MediaStore.Audio.Media.IS_MUSIC} != 0
                OR ${MediaStore.Audio.Media.MIME_TYPE} LIKE ?
                OR ${MediaStore.Audio.Media.MIME_TYPE} LIKE ?
            )
            AND (
                ${MediaStore.Audio.Media.DURATION} >= ?
                OR ${MediaStore.Audio.Media.DURATION} = 0
                OR ${MediaStore.Audio.Media.DURATION} IS NULL
            )
        """.trimIndent().replace("\n", " ")
        val selectionArgs = arrayOf("audio/%", "application/ogg", "1000")
        val sortOrder = "${MediaStore.Audio.Media.TITLE} ASC"
        // Insertion-ordered: results follow collection order, then title order within each
        // collection, and a repeated URI replaces the Song but keeps its first position.
        val songs = mutableMapOf<String, Song>()
        for (collection in externalAudioCollections(context)) {
            resolver.query(collection, projection, selection, selectionArgs, sortOrder)?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                // DISPLAY_NAME may be absent, giving -1, which is checked below; the other columns
                // throw if missing.
                val displayCol = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val albumCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val durCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val mimeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
                while (c.moveToNext()) {
                    val mediaId = c.getLong(idCol)
                    val titleRaw = c.getString(titleCol)?.trim().orEmpty()
                    val fileName = if (displayCol >= 0) {
                        c.getString(displayCol)?.trim().orEmpty()
                    } else {
                        ""
                    }
                    // Uses the tag title, else the file name without its extension (a.mp3 gives a,
                    // while .mp3 stays .mp3), else a fixed placeholder.
                    val displayTitle = when {
                        titleRaw.isNotBlank() -> titleRaw
                        fileName.isNotBlank() ->
                            fileName.substringBeforeLast('.').ifBlank { fileName }
                        else -> "\u672a\u547d\u540d\u97f3\u9891"
                    }
                    val artist = c.getString(artistCol)?.trim()?.takeIf { it.isNotBlank() }
                    val album = c.getString(albumCol)?.trim()?.takeIf { it.isNotBlank() }
                    val durMs = if (c.isNull(durCol)) 0L else c.getLong(durCol)
                    val mime = c.getString(mimeCol)?.trim()?.takeIf { it.isNotBlank() }
                    // The URI is built from the queried collection, so one media id seen in two
                    // collections yields two keys.
                    val uri = ContentUris.withAppendedId(collection, mediaId)
                    val uriStr = uri.toString()
                    // Duration is stored in whole seconds, so 215,900 ms becomes 215 and a
                    // negative value becomes 0; the URI string and MIME type are the last two
                    // arguments.
                    songs[uriStr] = Song(
                        playbackIdForLocalUri(uri),
                        displayTitle,
                        artist,
                        album,
                        false,
                        false,
                        null,
                        null,
                        null,
                        (durMs / 1000).toInt().coerceAtLeast(0),
                        0,
                        0,
                        null,
                        null,
                        null,
                        false,
                        0,
                        uriStr,
                        mime,
                    )
                }
            }
        }
        return songs.values.toList()
    }
}
