/*
 * A do-nothing singleton callback that LogoutAction passes to logout as its completion.
 */
package com.aldenor.app

object LogoutDone : () -> Unit {
    override fun invoke() = Unit
}
