/*
 * Checks local and pushed notifications from scheduling to tap without a real clock.
 * MainActivity's static helpers set alarms, and fireAlarm hands the next recorded alarm's intent
 * to GCMIntentService by hand. The shadow NotificationManager then shows what was posted under
 * which id.
 */
package com.calvotor.worldchain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications =
			(NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	private GCMIntentService service;

	@Before
	public void launch() {
		Host.installPlayServices();
		Robolectric.buildActivity(MainActivity.class).setup();
		service = Robolectric.setupService(GCMIntentService.class);
	}

	private void fireAlarm() {
		// The shadow only records alarms, and peeking does not remove one, so the saved intent is
		// passed to onHandleIntent directly.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		service.onHandleIntent(shadowOf(alarm.operation).getSavedIntent());
	}

	@Test
	public void localNotificationShowsAtItsTimeAndItsTapOpensMainActivity() {
		long before = System.currentTimeMillis();
		assertEquals(1, MainActivity.localPushNotification("Title", "Content", "quest", 60000, 3));
		long at = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
		// Brackets the trigger between clock reads taken before and after the call. With before =
		// 1000, it must fall between 61000 and now + 60000.
		assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);

		fireAlarm();
		Notification shown = shadowOf(notifications).getNotification(3);
		assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Content", shown.extras.getString(Notification.EXTRA_TEXT));
		// Local notifications are expected to use the ic_small drawable, the pushsound00 raw sound
		// and auto-cancel.
		assertEquals(Host.app().getResources().getIdentifier("ic_small", "drawable", Host.app().getPackageName()),
				shown.getSmallIcon().getResId());
		assertNotNull(shown.getLargeIcon());
		assertEquals("android.resource://com.calvotor.worldchain/raw/pushsound00", shown.sound.toString());
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("quest", tap.getStringExtra("launch"));
		// A launch from the tap intent is expected to count as a launch from a notification, since
		// the intent carries "notification" = true.
		assertTrue(Robolectric.buildActivity(MainActivity.class, tap).setup().get().isLaunchFromPushNotification());
	}

	@Test
	public void aLaterCallWithTheSameIdReplacesTheAlarm() {
		// The UTC variant takes an absolute epoch time. Both calls use id 4, so the second
		// replaces the first and the single alarm shows Second.
		MainActivity.localPushNotificationUTC("First", "", "a", System.currentTimeMillis() + 1000, 4);
		MainActivity.localPushNotificationUTC("Second", "", "a", System.currentTimeMillis() + 5000, 4);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		fireAlarm();
		assertEquals("Second", shadowOf(notifications).getNotification(4).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void cancelRemovesTheAlarmAndTheShownNotification() {
		// A delay of 0 still goes through an alarm, so the alarm is fired by hand to show the
		// notification before the same id is scheduled again.
		MainActivity.localPushNotification("Title", "Content", "quest", 0, 5);
		fireAlarm();
		MainActivity.localPushNotification("Title", "Content", "quest", 60000, 5);
		assertEquals(1, MainActivity.cancelLocalPushNotification(5));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(0, notifications.getActiveNotifications().length);
		// The first cancel also cancelled the PendingIntent, so nothing is found for id 5 now.
		assertEquals(0, MainActivity.cancelLocalPushNotification(5));
	}

	@Test
	public void aPushedMessageShowsAndItsTapCarriesItsMid() {
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "News").putExtra("content", "Hello").putExtra("action", "news").putExtra("mid", "m-7"));
		// The pushed message is the only notification, posted under the hash code of m-7.
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("m-7", tap.getStringExtra("mid"));
		assertTrue(tap.getBooleanExtra("notification", false));
	}
}
