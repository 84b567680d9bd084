/*
 * Key function that returns null for any item it is given.
 */
package com.aldenor.app.ui.profile

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
