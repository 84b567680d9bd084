/*
 * Content-type function that returns null for any item, so all items share one type.
 */
package com.aldenor.app.ui.local

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
