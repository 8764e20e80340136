/*
 * Checks which message ids MainActivity reports to the push counter. Each test points PnoteUtil at
 * a fresh local server and launches the activity with uuid-1 set. It then counts the posts the
 * server received for each mid and uuid pair.
 */
package com.calvotor.worldchain;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessageCounterTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer("0123456789abcdef", "0123456789abcdef");
		PnoteUtil.COUNTER_URL = server.url(StubServer.COUNTER_PATH);
		Host.installPlayServices();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private MainActivity launch(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Set right after launch and before any report, so every post carries uuid-1.
		activity.SetUuid("uuid-1");
		return activity;
	}

	@Test
	public void sendMessageCounterReportsTheLaunchIntentsMid() {
		MainActivity activity = launch(new Intent(Host.app(), MainActivity.class).putExtra("mid", "m-1"));
		activity.SendMessageCounter();
		assertTrue(Host.idleUntil(() -> server.opens() == 1));
		assertEquals(1, server.opens("m-1", "uuid-1"));
	}

	@Test
	public void onlyANewIntentWithAMidIsReported() {
		MainActivity activity = launch(new Intent(Host.app(), MainActivity.class));
		// An intent without a mid is expected to post nothing.
		activity.onNewIntent(new Intent(Host.app(), MainActivity.class).putExtra("launch", "quest"));
		activity.onNewIntent(new Intent(Host.app(), MainActivity.class).putExtra("mid", "m-2"));
		// the tasks run in order, so a report of the first intent would have come before this one
		assertTrue(Host.idleUntil(() -> server.opens("m-2", "uuid-1") == 1));
		assertEquals(1, server.opens());
	}

	@Test
	public void sendMessageCounterReportsTheNewestIntentsMid() {
		MainActivity activity = launch(new Intent(Host.app(), MainActivity.class).putExtra("mid", "m-1"));
		activity.onNewIntent(new Intent(Host.app(), MainActivity.class).putExtra("mid", "m-2"));
		// After the new intent with m-2, both the automatic report and this call send m-2, so two
		// posts and none for m-1 are expected.
		activity.SendMessageCounter();
		assertTrue(Host.idleUntil(() -> server.opens() == 2));
		assertEquals(2, server.opens("m-2", "uuid-1"));
	}
}
