/*
 * Builds and shows notifications from an intent's extras. A local one is set as an AlarmManager
 * alarm whose PendingIntent restarts this service with every field in extras. A pushed GCM message
 * brings only title, content, action and mid; its id, flags, icons and sound are filled in here.
 * Both paths end in show, which posts the notification under the same id that served as the
 * PendingIntent request code. One id therefore names one alarm, one shown notification and one tap
 * intent.
 */
package com.calvotor.worldchain;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

/**
 * Shows local notifications when their alarm fires, and pushed GCM messages when they arrive.
 * Tapping either opens MainActivity with "notification" = true and the action as "launch".
 */
public class GCMIntentService extends IntentService {

	// The game's GCM sender id (its Google project number).
	public static final String GCM_SENDER_ID = "000000000000";

	private static final String ACTION_LOCAL_PUSH = "com.calvotor.worldchain.LOCAL_PUSH";
	private static final String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public GCMIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Schedules the notification for datetime_ms; a later call with the same id replaces it.
	 * Returns 1 once it is scheduled.
	 */
	public static int localPushNotification_delay(Context ctx, int id, String title, String content,
			int flags, int defaults, int smallIcon, int largeIcon, String sound, String action, long datetime_ms) {
		Intent intent = new Intent(ctx, GCMIntentService.class).setAction(ACTION_LOCAL_PUSH)
				.putExtra("id", id).putExtra("title", title).putExtra("content", content)
				.putExtra("flags", flags).putExtra("defaults", defaults)
				.putExtra("smallIcon", smallIcon).putExtra("largeIcon", largeIcon)
				.putExtra("sound", sound).putExtra("action", action);
		AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads datetime_ms as wall-clock epoch time. With FLAG_UPDATE_CURRENT, a
		// second call with the same id reuses the PendingIntent with the new extras, and set
		// replaces the alarm that holds it. Setting id 4 for now+1000 and then now+5000 leaves one
		// alarm, which shows the second title.
		alarm.set(AlarmManager.RTC_WAKEUP, datetime_ms,
				PendingIntent.getService(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		return 1;
	}

	/**
	 * Cancels the alarm of a scheduled notification: 1 when one was scheduled, else 0.
	 */
	public static int localPushNotification_cancel(Context ctx, int id) {
		// Rebuilt without extras, because PendingIntent matching ignores extras. This finds the
		// alarm set by localPushNotification_delay whenever the id, the request code, matches.
		Intent intent = new Intent(ctx, GCMIntentService.class).setAction(ACTION_LOCAL_PUSH);
		PendingIntent pending = PendingIntent.getService(ctx, id, intent, PendingIntent.FLAG_NO_CREATE);
		// FLAG_NO_CREATE gives null instead of creating a PendingIntent when none matches, so
		// nothing is scheduled for this id.
		if (pending == null) {
			return 0;
		}
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
		// Cancelling the PendingIntent too makes a later FLAG_NO_CREATE lookup give null, so a
		// second cancel of the same id returns 0.
		pending.cancel();
		return 1;
	}

	/**
	 * Removes a shown notification: 1 when it was shown, else 0.
	 */
	public static int cancelPushNotification(Context ctx, int id) {
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int ret = 0;
		// The active list is read before cancel to learn whether the id was shown. Cancel is
		// called either way and does nothing when no notification has that id.
		for (StatusBarNotification shown : manager.getActiveNotifications()) {
			if (shown.getId() == id) {
				ret = 1;
			}
		}
		manager.cancel(id);
		return ret;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// An intent with no extras carries nothing to show and is dropped.
		if (extras == null) {
			return;
		}
		if (ACTION_GCM_RECEIVE.equals(intent.getAction())) {
			// A pushed message names its title, content, action and mid; the rest is as for
			// local notifications.
			Resources res = getResources();
			String mid = extras.getString("mid");
			// Messages without a mid all get id 0, so each replaces the last. Two mids with equal
			// hash codes would likewise share one id.
			extras.putInt("id", mid != null ? mid.hashCode() : 0);
			extras.putInt("flags", Notification.FLAG_AUTO_CANCEL);
			// Sound is left out of the defaults because a custom sound is set in show.
			extras.putInt("defaults", Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
			// getIdentifier gives 0 when the app has no drawable of that name.
			extras.putInt("smallIcon", res.getIdentifier("ic_small", "drawable", getPackageName()));
			extras.putInt("largeIcon", res.getIdentifier("app_icon", "drawable", getPackageName()));
			extras.putString("sound", "pushsound00");
		} else if (!ACTION_LOCAL_PUSH.equals(intent.getAction())) {
			return;
		}
		show(extras);
	}

	private void show(Bundle extras) {
		int id = extras.getInt("id");
		// NEW_TASK is needed to start an activity from a service. SINGLE_TOP lets a MainActivity
		// already on top take the tap through onNewIntent instead of a new instance.
		Intent tap = new Intent(this, MainActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("notification", true)
				.putExtra("launch", extras.getString("action"));
		// Only pushed messages carry a mid, so only their taps lead MainActivity to report an open
		// to the counter server.
		if (extras.getString("mid") != null) {
			tap.putExtra("mid", extras.getString("mid"));
		}
		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(extras.getString("title"))
				.setContentText(extras.getString("content"))
				.setSmallIcon(extras.getInt("smallIcon"))
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), extras.getInt("largeIcon")))
				.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + extras.getString("sound")))
				.setDefaults(extras.getInt("defaults"))
				.setWhen(System.currentTimeMillis())
				.setContentIntent(PendingIntent.getActivity(this, id, tap, PendingIntent.FLAG_UPDATE_CURRENT));
		Notification notification = builder.build();
		// Added after build so the builder's own flags are kept. Pushed messages add
		// FLAG_AUTO_CANCEL here, which removes the notification when it is tapped.
		notification.flags |= extras.getInt("flags");
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
