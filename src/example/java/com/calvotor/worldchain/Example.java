/*
 * Runs the game's native side end to end in one Robolectric test. A local StubServer plays the
 * UUID and push-counter servers, and Host supplies Play services and a billing store. The steps
 * launch MainActivity twice, walk its lifecycle, fetch a UUID and report a message open. They then
 * show and cancel a local notification, show a pushed message and try a purchase. Each step waits
 * with Host.idleUntil for background work before printing. The uuid must be set before the counter
 * step, which posts it.
 */
package com.calvotor.worldchain;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.billing.BillingStore;
import com.unity3d.player.UnityPlayer;

import jp.calvotor.rd1.OnCreateUUIDListener;
import jp.calvotor.rd1.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/**
 * The start: does the host's part (Android, Play services, the Play Store and the game's
 * servers, under Robolectric) and calls MainActivity and the UUID library as the game's scripts
 * do, printing what each call gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Shared by the stub server and the UUID request. UUIDTest shows that a request made with a
	 * different key comes back as an error, so the two must match.
	 */
	static final String KEY = "0123456789abcdef";
	static final String IV = "fedcba9876543210";

	static void print(String what, Object value) {
		System.out.println(what + " -> " + value);
	}

	@Test
	public void run() throws Exception {
		StubServer server = new StubServer(KEY, IV);
		// Pointed at the local server before any launch, because MainActivity reports message
		// opens through PnoteUtil, which reads this field each time it builds a post.
		PnoteUtil.COUNTER_URL = server.url(StubServer.COUNTER_PATH);
		Context app = Host.app();
		try {
			// 1. Launch, with Play services on the device
			Host.installPlayServices();
			ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
			print("instance set", MainActivity.instance == first.get());
			// Registration finishes in the background, so this waits until its id is stored in the
			// package-named preferences. The getter is printed in quotes so that an empty answer
			// still shows as ''.
			Host.idleUntil(() -> app.getSharedPreferences(app.getPackageName(), 0).contains("worcha_gcm_registration_id"));
			print("GetGCMRegistrationId (first launch)", "'" + first.get().GetGCMRegistrationId() + "'");
			// The first activity is destroyed before the second launch, so MainActivity.instance
			// refers to the second one for the rest of the run.
			first.pause().stop().destroy();

			// This launch carries "notification" = true, the extra that a notification tap adds,
			// and reads back the id stored by the first launch.
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
					new Intent(app, MainActivity.class).putExtra("notification", true)).setup();
			MainActivity activity = controller.get();
			print("GetGCMRegistrationId (next launch)", activity.GetGCMRegistrationId());
			print("isLaunchFromPushNotification", activity.isLaunchFromPushNotification());

			// 2. Lifecycle
			print("isActive (resumed)", activity.isActive());
			controller.pause();
			print("isActive (paused)", activity.isActive());
			// The controller must pass through stop, restart and start before resume, as Android
			// would. MainActivityTest expects isActive to be true again from start on.
			controller.stop().restart().start().resume();
			print("isActive (restarted)", activity.isActive());

			// 7. UUID from the game's server
			TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(telephony).setDeviceId("356938035643809");
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
			// A one-element array lets the lambda store the answer, which arrives later; the wait
			// below polls it.
			final String[] answer = new String[1];
			OnCreateUUIDListener listener = (response, uuid) -> answer[0] = response + " " + uuid;
			new UUID<OnCreateUUIDListener>(listener, "worldchain", KEY, IV, telephony, app.getContentResolver())
					.request(server.url(StubServer.UUID_PATH), 5000, 5000);
			Host.idleUntil(() -> answer[0] != null);
			print("onCreateUUID (response uuid)", answer[0]);
			// The listener joins response and uuid with a space, and the uuid has none (UUIDTest
			// expects 36 hex digits and hyphens), so index 1 is the uuid.
			activity.SetUuid(answer[0].split(" ")[1]);

			// 5. Message-open counter
			activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("mid", "m-100"));
			Host.idleUntil(() -> server.opens() > 0);
			print("counter server: opens of m-100 by this uuid", server.opens("m-100", activity.GetUuid()));

			// 3. Local notification
			print("localPushNotification", MainActivity.localPushNotification("Stamina", "Your stamina is full", "stamina", 60000, 7));
			AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			long at = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
			// Prints slightly under 60000, since the trigger time was taken from the clock when
			// the alarm was set and some milliseconds have passed since.
			print("alarm in (ms)", at - System.currentTimeMillis());
			GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
			// Robolectric's alarm shadow only records alarms, so the alarm's saved intent is
			// handed straight to the service, as if the alarm had fired.
			service.onHandleIntent(shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification shown = shadowOf(notifications).getNotification(7);
			print("notification shown", shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT));
			// Expected to give 1 and to remove both the still-recorded alarm and the shown
			// notification, so the next line prints 0 0, as NotificationTest checks.
			print("cancelLocalPushNotification", MainActivity.cancelLocalPushNotification(7));
			print("notifications and alarms left", notifications.getActiveNotifications().length + " " + shadowOf(alarms).getScheduledAlarms().size());

			// 4. Pushed message
			service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Event")
					.putExtra("content", "A new event has begun").putExtra("action", "event").putExtra("mid", "m-101"));
			// GCMIntentService numbers a pushed message by its mid's hash code, so that number
			// finds its notification. The tap intent should carry mid=m-101 and launch=event.
			Intent tap = shadowOf(shadowOf(notifications).getNotification("m-101".hashCode()).contentIntent).getSavedIntent();
			print("pushed message's tap intent", "mid=" + tap.getStringExtra("mid") + " launch=" + tap.getStringExtra("launch"));

			// 6. Purchases, through the billing stand-in (which answers unpaid)
			BillingStore store = Host.bindStore();
			store.addProduct("gem_100", "$0.99", "100 Gems (WorldChain)", "A pouch of 100 gems");
			activity.InstallPurchase();
			// IsInitialize stays true while the billing connection is being made and turns false
			// once it is ready.
			Host.idleUntil(() -> !activity.IsInitialize());
			print("GetPurchaseItemNum", activity.GetPurchaseItemNum());
			activity.AddProductsIdentifier("Gem_100");
			activity.RequestProductsInfo();
			Host.idleUntil(() -> activity.IsProductsRequestCompleted() || activity.IsProductsRequestInvalid());
			print("GetProductInfoPrice/Title/Content", activity.GetProductInfoPrice("Gem_100") + " | "
					+ activity.GetProductInfoTitle("Gem_100") + " | " + activity.GetProductInfoContent("Gem_100"));
			// No payNextPurchase was called, so the store answers the purchase screen as
			// cancelled. No transaction is expected, and the Unity messages should include
			// TransactionCancelled.
			activity.BuyProduct("Gem_100");
			Host.answerPurchaseScreen(activity, store);
			print("GetPurchasedTransaction", activity.GetPurchasedTransaction());
			print("isIAPError", activity.isIAPError());
			print("UnitySendMessage calls", UnityPlayer.sent);

			controller.pause().stop().destroy();
			// MainActivityTest expects null here once the activity is destroyed.
			print("instance after onDestroy", MainActivity.instance);
		} finally {
			server.stop();
		}
	}

	/**
	 * Lets the example run as a plain Java program: JUnit runs the test, failure traces are
	 * printed, and the exit status is 0 only on success.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Example.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
