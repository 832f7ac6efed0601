/*
 * Fetches the system NotificationManager from a Context. The cast throws if the service is null or
 * of another type.
 */
package net.galnoren.android.common

import android.app.NotificationManager
import android.content.Context

object NotificationManagers {
    fun getNotificationManager(context: Context): NotificationManager {
        return context
            .getSystemService(Context.NOTIFICATION_SERVICE)
            .let { it as NotificationManager }
    }
}
