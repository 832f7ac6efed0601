/*
 * Creates or updates notification channels on Android 8.0 and later. createInformationChannel
 * names its channel after the enum constant and calls createChannel. createChannel reuses any
 * existing channel with that id or builds a new one, applies lights, vibration, badge, lockscreen
 * and sound settings, and registers it. The sound comes from the stored ringtone preference.
 */
package net.galnoren.android.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

object NotificationChannels {
    enum class ChannelType {
        information,
    }

    /**
     * Reads the "notification_ringtone" preference, passing the system notification sound URI as
     * the default value.
     */
    fun getRingtoneUri(context: Context): Uri {
        return Uri.parse(PrefUtils.getString(context,
                "notification_ringtone",
                "content://settings/system/notification_sound"))
    }

    /**
     * create a notification channel
     */
    fun createChannel(context: Context, id: String, name: String, vibrationPattern: LongArray) {
        // Channels exist only from API 26 (O), so on older devices this does nothing.
        if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT) return

        var channel = NotificationManagers
                .getNotificationManager(context).getNotificationChannel(id)

        // For an existing channel, createNotificationChannel only updates its name and description
        // (and can lower its importance). The settings below therefore take full effect only when
        // the channel is first created.
        if (channel == null) {
            channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
        }

        with(channel) {
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
            this.vibrationPattern = vibrationPattern
            lightColor = Color.MAGENTA
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setSound(getRingtoneUri(context), AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build())
        }

        val nm = NotificationManagers.getNotificationManager(context)
        nm.createNotificationChannel(channel)
    }

    /**
     * create a channel for normal notification
     */
    @JvmStatic
    fun createInformationChannel(context: Context, vibrationPattern: LongArray): String {
        // The id is the constant's name, "information", and callers use the returned string when
        // posting notifications.
        val id = ChannelType.information.name
        createChannel(context, id, "Information", vibrationPattern)
        return id
    }
}
