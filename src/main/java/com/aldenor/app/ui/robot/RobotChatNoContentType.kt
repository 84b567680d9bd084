package com.aldenor.app.ui.robot

/** Content type for chat items: always null, so all items share one type. */
internal object RobotChatNoContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so any item's composition can be reused for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
