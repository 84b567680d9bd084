/*
 * Maps a list index to the key that the given function derives for that item.
 */
package com.aldenor.app.ui.local

class IndexedKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
