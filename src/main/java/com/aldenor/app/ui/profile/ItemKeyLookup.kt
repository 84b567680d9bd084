package com.aldenor.app.ui.profile

/** Maps an item index to the key of the item at that index. */
class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when i is outside the range of items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
