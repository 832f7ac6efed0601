/*
 * Static helpers that register and cancel inexact repeating RTC_WAKEUP alarms which start a
 * service through a PendingIntent, and that cancel notifications. Scheduling and cancelling both
 * build the PendingIntent through createServicePendingIntent, so an alarm is cancelled only by a
 * call that rebuilds a matching intent for the same class and request code. cancelService always
 * uses request code 0.
 */
package net.galnoren.android.common;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("deprecation")
public final class AlarmUtils {

	public static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	// ---

	public static PendingIntent createServicePendingIntent(Context context,
			Class<?> cls, int requestCode) {
		Intent intent = new Intent(context, cls);
		// FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so scheduling the same
		// class and request code again replaces the earlier alarm rather than adding a second one.
		return PendingIntent.getService(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent createServicePendingIntent(Context context,
			Class<?> cls) {
		// Request code 0 is the one cancelService rebuilds, so alarms made through this overload
		// can be cancelled there.
		return createServicePendingIntent(context, cls, 0);
	}

	// ---

	/**
	 * Schedules the service after the given delay in seconds, repeating at
	 * the given interval in minutes.
	 */
	public static void scheduleRepeating(Context context, int oneMinute,
			double interval, Class<?> cls, int requestCode) {
		long now = System.currentTimeMillis();
		PendingIntent pendingIntent = createServicePendingIntent(context, cls,
				requestCode);
		// The first run is oneMinute seconds from now, and the period is interval minutes in
		// milliseconds. For example, oneMinute 30 and interval 1.5 give a first trigger 30000 ms
		// ahead and a period of 90000 ms.
		getAlarmManager(context).setInexactRepeating(AlarmManager.RTC_WAKEUP,
				now + oneMinute * 1000, (int) (interval * 60 * 1000),
				pendingIntent);
	}

	public static void scheduleRepeating(Context context, int oneMinute,
			double interval, Class<?> cls) {
		scheduleRepeating(context, oneMinute, interval, cls, 0);
	}

	/** Starts immediately and repeats with an interval of 60.0 (minutes). */
	public static void scheduleHourly(Context context, Class<?> cls) {
		// A delay of 0 puts the first trigger at the current time, with a period of 3600000 ms.
		scheduleRepeating(context, 0, 60.0, cls);
	}

	public static void cancelService(Context context, Class<?> cls) {
		PendingIntent pendingIntent = createServicePendingIntent(context, cls);
		// The cancel matches only alarms scheduled for this class with request code 0. Alarms
		// scheduled with another request code stay registered.
		getAlarmManager(context).cancel(pendingIntent);
	}

	// ---

	public static void cancelNotification(Context context, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	public static void cancelAllNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
