/*
 * Wraps dismissing one user's announcement dialog as a no-argument callback that can be passed as
 * an action.
 */
package com.aldenor.app

import com.aldenor.app.ui.AppViewModel

internal class AnnouncementDismissAction(
    private val appViewModel: AppViewModel,
    private val userId: Int
) : () -> Unit {
    override fun invoke() {
        appViewModel.dismissAnnouncementDialog(userId)
    }
}
