/*
 * Static helpers that the example and the tests share. They give the Robolectric application, a
 * fake Play services install and a billing store bound in place of the Play Store's service. They
 * also hand the purchase screen's answer to the activity and pump the main looper while waiting
 * for background results.
 */
package com.calvotor.worldchain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric, for the example and the tests: what Android, Play services
 * and the Play Store do around the app.
 */
public final class Host {
	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts the Play services package on the device. */
	static void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Only the package record is added. MainActivityTest shows that without it MainActivity
		// shows an error dialog and skips GCM.
		shadowOf(app().getPackageManager()).installPackage(gms);
	}

	/** Binds a billing store stand-in to the intent that IAPModule binds. */
	static BillingStore bindStore() {
		BillingStore store = new BillingStore(app());
		// Robolectric hands back the store only for an intent equal to this one, so the action and
		// package must be the ones IAPModule binds.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	/** Hands the purchase screen's answer back to the activity, as Android does. */
	static void answerPurchaseScreen(MainActivity activity, BillingStore store) {
		Instrumentation.ActivityResult answer = store.answerPurchaseScreen();
		// Nothing here launches the purchase screen, so the store's answer goes straight to
		// onActivityResult with request code 1001.
		activity.onActivityResult(1001, answer.getResultCode(), answer.getResultData());
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static boolean idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked first, so one that already holds returns true without running
		// the looper. On timeout false is returned rather than thrown, and callers assert on it.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Runs the tasks queued on the main looper, so results posted from background threads
			// get delivered; yield then gives those threads a chance to run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		return true;
	}
}
