/*
 * Persists a set of folder tree URI strings in its own private preferences file; adding merges
 * into the stored set and clearing removes the key.
 */
package com.aldenor.app.util

import android.content.Context

/** 合并侧载本地音频目录 URI（不会覆盖已有文件夹） */
object LocalMusicExtraStore {
    private const val PREFS = "aldenor_local_music_extra"
    private const val KEY_TREE_URIS = "saf_tree_uris"

    fun loadTreeUriStrings(context: Context): Set<String> {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_TREE_URIS, null)
            ?.toSet()
            .orEmpty()
    }

    fun addTreeUriString(context: Context, uriString: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copies the stored set before adding, because a set returned by SharedPreferences must
        // not be modified; a duplicate string leaves it unchanged.
        val next = prefs.getStringSet(KEY_TREE_URIS, null)?.toMutableSet() ?: mutableSetOf()
        next.add(uriString)
        prefs.edit().putStringSet(KEY_TREE_URIS, next).apply()
    }

    fun clearTreeUris(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TREE_URIS)
            .apply()
    }
}
