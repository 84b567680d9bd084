/*
 * Turns a per-item contentType function into a lookup by index into items.
 */
package com.aldenor.app.ui.local

class IndexedContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
