/*
 * Dismisses a user's announcement dialog and then opens the profile announcement route for that
 * announcement, all in one callback.
 */
package com.aldenor.app

import androidx.navigation.NavHostController
import com.aldenor.app.models.Announcement
import com.aldenor.app.ui.AppViewModel

internal class AnnouncementDismissAndNavigate(
    private val appViewModel: AppViewModel,
    private val userId: Int,
    private val navController: NavHostController,
    private val ann: Announcement
) : () -> Unit {
    override fun invoke() {
        appViewModel.dismissAnnouncementDialog(userId)
        // The route uses only the announcement id, so an id of 42 gives profile_announcement/42.
        navController.navigate("profile_announcement/${ann.id}")
    }
}
