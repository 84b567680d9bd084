package com.aldenor.app.ui.home

/**
 * Lambda: any item -> null
 */
object HotSongsNullKey : (Any) -> Any? {
    /**
     * Ignores the item and always returns null.
     */
    override fun invoke(item: Any) = null
}
