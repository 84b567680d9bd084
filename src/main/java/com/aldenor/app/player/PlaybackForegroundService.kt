/*
 * Keeps playback in the foreground through intents alone: the update action promotes the service
 * with the notification and id sent as extras, and the stop action removes the notification and
 * stops the service. Unknown actions do nothing, and START_NOT_STICKY keeps the system from
 * restarting it after a kill.
 */
package com.aldenor.app.player

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat

/**
 * Foreground service that shows the playback notification handed to it by intent.
 */
class PlaybackForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_UPDATE_NOTIFICATION -> {
                // An update without a notification extra is dropped without going foreground.
                val notification = intent.notificationParcelable(EXTRA_NOTIFICATION) ?: return START_NOT_STICKY
                // A missing id falls back to the audio id, 7101.
                val id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID_AUDIO)
                // From Android Q the media playback foreground type is passed explicitly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                } else {
                    startForeground(id, notification)
                }
            }
            ACTION_STOP_FOREGROUND -> {
                // REMOVE also dismisses the notification instead of only demoting the service.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            else -> Unit
        }
        return START_NOT_STICKY
    }

    companion object {
        const val NOTIFICATION_ID_AUDIO = 7101
        const val NOTIFICATION_ID_VIDEO = 7102

        @Deprecated("Use NOTIFICATION_ID_AUDIO", ReplaceWith("NOTIFICATION_ID_AUDIO"))
        const val NOTIFICATION_ID = NOTIFICATION_ID_AUDIO
        const val ACTION_UPDATE_NOTIFICATION = "com.aldenor.app.UPDATE_PLAYBACK_NOTIFICATION"
        const val ACTION_STOP_FOREGROUND = "com.aldenor.app.STOP_PLAYBACK_FOREGROUND"
        const val EXTRA_NOTIFICATION_ID = "extra_notification_id"
        const val EXTRA_NOTIFICATION = "extra_notification"
    }
}

/**
 * Uses the typed extra API from Tiramisu and the deprecated one before.
 */
private fun Intent.notificationParcelable(key: String): Notification? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(key, Notification::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra<Notification>(key)
    }
}
