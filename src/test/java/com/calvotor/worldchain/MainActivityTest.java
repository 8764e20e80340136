package com.calvotor.worldchain;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launch() {
		Host.installPlayServices();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		assertSame(c.get(), MainActivity.instance);
	}
}
