/*
 * A content-type function that returns null for every item passed.
 */
package com.aldenor.app.ui.robot

internal object RobotNotifyDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
