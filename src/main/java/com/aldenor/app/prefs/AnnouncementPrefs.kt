/*
 * Keeps, per user id, the highest acknowledged announcement id in private shared preferences;
 * non-positive user ids read as 0 and are never written.
 */
package com.aldenor.app.prefs

import android.content.Context

/** 记录当前账号已「已读」到的最大公告 id。 */
object AnnouncementPrefs {
    private const val PREFS = "aldenor_announcements"

    private fun key(userId: Int) = "ack_max_id_$userId"

    fun getLastAckMaxId(context: Context, userId: Int): Int {
        // Ids of 0 or below get no stored key.
        if (userId <= 0) return 0
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(key(userId), 0)
    }

    fun setLastAckMaxId(context: Context, userId: Int, maxId: Int) {
        if (userId <= 0 || maxId <= 0) return
        // The stored value never goes down: saving 5 after 9 keeps 9.
        val prev = getLastAckMaxId(context, userId)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(key(userId), maxOf(prev, maxId))
            .apply()
    }
}
