/*
 * Shared no-op () -> Unit callback; invoking it does nothing.
 */
package com.aldenor.app.ui.mv

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
