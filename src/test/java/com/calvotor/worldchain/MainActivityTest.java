/*
 * Checks MainActivity's GCM handling at launch and its lifecycle. Registration runs in the
 * background and stores its id, with the app version, in the package-named preferences. A later
 * launch hands the stored id out, while a stale version or a missing Play services install gives
 * an empty id. Destroying the activity clears the instance and unbinds billing.
 */
package com.calvotor.worldchain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The same preferences file that MainActivity keeps the GCM id and app version in; Robolectric
	 * starts every test with it empty.
	 */
	private final SharedPreferences prefs = Host.app().getSharedPreferences(Host.app().getPackageName(), 0);

	private String storedId() {
		return prefs.getString("worcha_gcm_registration_id", null);
	}

	@Test
	public void launchRegistersGcmOnceAndHandsTheIdToTheNextLaunch() {
		Host.installPlayServices();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(first, MainActivity.instance);
		assertFalse(first.isLaunchFromPushNotification());
		assertTrue(Host.idleUntil(() -> storedId() != null));
		String id = storedId();
		assertTrue(id.startsWith(GCMIntentService.GCM_SENDER_ID));

		MainActivity next = Robolectric.buildActivity(MainActivity.class,
				new Intent(Host.app(), MainActivity.class).putExtra("notification", true)).setup().get();
		assertEquals(id, next.GetGCMRegistrationId());
		assertTrue(next.isLaunchFromPushNotification());
	}

	@Test
	public void anIdStoredByAnotherVersionIsRegisteredAnew() {
		Host.installPlayServices();
		// Version 0 differs from the app's version, which the last check expects to be 1, so the
		// stored id counts as stale and is replaced.
		prefs.edit().putString("worcha_gcm_registration_id", "old-id").putInt("worcha_app_version", 0).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("", activity.GetGCMRegistrationId());
		assertTrue(Host.idleUntil(() -> !"old-id".equals(storedId())));
		assertEquals(1, prefs.getInt("worcha_app_version", 0));
	}

	@Test
	public void withoutPlayServicesTheErrorDialogShowsAndGcmIsSkipped() {
		// The id and version are stored and current, yet without Play services the getter is still
		// expected to give an empty string.
		prefs.edit().putString("worcha_gcm_registration_id", "stored-id").putInt("worcha_app_version", 1).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", activity.GetGCMRegistrationId());
	}

	@Test
	public void lifecycle() {
		Host.installPlayServices();
		Host.bindStore();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertTrue(activity.isActive());
		controller.pause();
		assertFalse(activity.isActive());
		controller.stop();
		assertFalse(activity.isActive());
		// isActive is expected to be true again after start, before resume is called.
		controller.restart().start();
		assertTrue(activity.isActive());
		controller.resume();
		assertTrue(activity.isActive());
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Expects onSaveInstanceState to have stored this value under "hoge".
		assertEquals("test string.", saved.getString("hoge"));

		activity.InstallPurchase();
		controller.pause().stop().destroy();
		assertNull(MainActivity.instance);
		// InstallPurchase binds the service that Host.bindStore set up, and destroy is expected to
		// unbind that one connection.
		assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
	}
}
