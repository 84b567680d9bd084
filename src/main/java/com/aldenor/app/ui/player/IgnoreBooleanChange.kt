/*
 * A singleton Boolean callback that ignores every value it receives.
 */
package com.aldenor.app.ui.player

internal object IgnoreBooleanChange : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {}
}
