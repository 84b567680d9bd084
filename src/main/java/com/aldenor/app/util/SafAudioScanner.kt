/*
 * Turns Storage Access Framework documents into Song objects using DocumentFile metadata only, so
 * artist, album and duration stay empty. Single URIs go through songFromDocumentUri, while
 * scanTree walks a folder tree depth-first with walkDir into one shared list capped at
 * MAX_FILES_PER_SCAN, then drops repeated URIs. A file counts as audio if either its MIME type or
 * its extension matches, and ids come from LocalAudioScanner.playbackIdForLocalUri.
 */
package com.aldenor.app.util

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.aldenor.app.models.Song

/**
 * 把「手动选的目录」或「单个文件」转成 [Song] 列表。
 */
object SafAudioScanner {

    /** 单次扫描最多收集多少首，超出直接截断。 */
    private const val MAX_FILES_PER_SCAN = 4000

    /** 可识别的音频扩展名（不区分大小写）。 */
    private val AUDIO_EXT = setOf(
        "mp3", "m4a", "flac", "wav", "aac", "ogg", "opus",
        "wma", "ape", "alac", "aiff", "aif", "mka", "3gp", "amr",
    )

    fun isAudioMime(mime: String?): Boolean {
        if (mime.isNullOrBlank()) return false
        val m = mime.lowercase()
        return m.startsWith("audio/") || m == "application/ogg" || m.contains("flac") || m.contains("mpeg")
    }

    fun isAudioFileName(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        // Without a dot the extension is empty and the check fails; Song.MP3 yields mp3 and
        // passes.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in AUDIO_EXT
    }

    /**
     * @return 不是文件、没有文件名或不是音频时返回 null。
     */
    fun songFromDocumentUri(context: Context, uri: Uri): Song? {
        val doc = DocumentFile.fromSingleUri(context, uri) ?: return null
        if (!doc.isFile) return null
        val name = doc.name ?: return null
        val mime = doc.type
        if (!isAudioMime(mime) && !isAudioFileName(name)) return null
        val title = name.substringBeforeLast('.').ifBlank { name }
        val id = LocalAudioScanner.playbackIdForLocalUri(uri)
        return Song(
            id,
            title,
            null,
            null,
            false,
            false,
            null,
            null,
            null,
            0,
            0,
            0,
            null,
            null,
            null,
            false,
            0,
            uri.toString(),
            mime?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * 逐个解析 URI，跳过无法识别为音频的，保持输入顺序。
     */
    fun songsFromUris(context: Context, uris: List<Uri>): List<Song> =
        uris.mapNotNull { songFromDocumentUri(context, it) }

    /**
     * 递归扫描 [treeUri] 对应的目录树，返回其中所有能识别为音频的文件。
     */
    fun scanTree(context: Context, treeUri: Uri): List<Song> {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        val acc = ArrayList<Song>(256)
        walkDir(root, acc)
        // 稳定去重：按 localContentUri
        val seen = HashSet<String?>()
        // HashSet.add returns false for a URI already seen, so the first occurrence in walk order
        // is kept.
        return acc.filter { seen.add(it.localContentUri) }
    }

    private fun walkDir(dir: DocumentFile, out: MutableList<Song>) {
        // The cap is checked on entry and before each child, and each child adds at most one song,
        // so the list stops at exactly 4000.
        if (out.size >= MAX_FILES_PER_SCAN) return
        // A folder that cannot be listed is skipped whole instead of failing the scan.
        val children = try { dir.listFiles() } catch (_: Exception) { return }
        for (child in children) {
            if (out.size >= MAX_FILES_PER_SCAN) return
            try {
                if (child.isDirectory) {
                    walkDir(child, out)
                    continue
                }
                if (!child.isFile) continue
                val name = child.name
                val mime = child.type
                val uri: Uri = child.uri
                if (!isAudioMime(mime) && !isAudioFileName(name)) continue
                // A null name falls back to the URI's last path segment and then to a fixed
                // placeholder, with the extension stripped.
                val title = (name ?: uri.lastPathSegment ?: "未命名").substringBeforeLast('.').ifBlank { name ?: "未命名音频" }
                val id = LocalAudioScanner.playbackIdForLocalUri(uri)
                out += Song(
                    id,
                    title,
                    null,
                    null,
                    false,
                    false,
                    null,
                    null,
                    null,
                    0,
                    0,
                    0,
                    null,
                    null,
                    null,
                    false,
                    0,
                    uri.toString(),
                    mime?.takeIf { it.isNotBlank() },
                )
            } catch (_: Exception) {
                // An error while reading one child skips only that child.
                continue
            }
        }
    }
}
