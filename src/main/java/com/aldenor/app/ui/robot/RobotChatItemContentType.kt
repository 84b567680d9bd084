/*
 * Turns an item-based content type function into an index-based lookup over items.
 */
package com.aldenor.app.ui.robot

internal class RobotChatItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
