package com.aldenor.app.ui.robot

private class RobotChatItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Maps a list position to its item's key. The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
