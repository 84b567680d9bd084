/*
 * Persists one on/off flag for the robot floating button in private shared preferences, always
 * reached through the application context.
 */
package com.aldenor.app.prefs

import android.content.Context

/** 机器人悬浮球开关，默认开启。 */
object RobotFloatPrefs {
    private const val PREFS = "aldenor_robot_ui"
    private const val KEY_FLOAT_ENABLED = "float_fab_enabled"

    fun isFloatFabEnabled(context: Context): Boolean {
        // A missing key reads as true, so the button shows until it is turned off.
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_FLOAT_ENABLED, true)
    }

    fun setFloatFabEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FLOAT_ENABLED, enabled)
            .apply()
    }
}
