/*
 * Keeps imported folder tree URI strings in preferences; it uses the same key name as
 * LocalMusicExtraStore but a different file, so the two sets are stored separately.
 */
package com.aldenor.app.util

import android.content.Context

/**
 * 保存用户导入的「本地音频文件夹」（SAF 树 URI）。
 */
object LocalMusicImportStore {
    private const val PREFS = "aldenor_local_music"
    private const val KEY_TREE_URIS = "saf_tree_uris"

    fun getTreeUriStrings(context: Context): Set<String> {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_TREE_URIS, emptySet())
            ?: emptySet()
    }

    fun addTreeUri(context: Context, uriString: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Adds into a HashSet copy rather than the returned set, then saves it asynchronously with
        // apply.
        val current = HashSet(prefs.getStringSet(KEY_TREE_URIS, emptySet()) ?: emptySet())
        current.add(uriString)
        prefs.edit().putStringSet(KEY_TREE_URIS, current).apply()
    }

    fun clearTreeUris(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TREE_URIS)
            .apply()
    }
}
