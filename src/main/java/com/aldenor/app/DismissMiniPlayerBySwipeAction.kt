/*
 * Callback that forwards a swipe dismissal of the mini player to the view model.
 */
package com.aldenor.app

import com.aldenor.app.ui.AppViewModel

internal class DismissMiniPlayerBySwipeAction(private val appViewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        appViewModel.dismissMiniPlayerBySwipe()
    }
}
