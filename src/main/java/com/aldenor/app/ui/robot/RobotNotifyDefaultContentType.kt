package com.aldenor.app.ui.robot

/**
 * Returns null for every item, so no item gets its own content type.
 */
internal object RobotNotifyDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(p0: Any?): Nothing? = null
}
