/*
 * A shared callback that does nothing when it is invoked.
 */
package com.aldenor.app.ui.player

internal object PlayerScreenEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
