/*
 * Turns a per-item key function into a per-index lookup over items.
 */
package com.aldenor.app.ui.robot

internal class RobotChatItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
