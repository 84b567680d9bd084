/*
 * Wraps the announcement list, which stays null when the key is absent.
 */
package com.aldenor.app.models

data class AnnouncementsResponse(
    val announcements: List<Announcement>?
)
