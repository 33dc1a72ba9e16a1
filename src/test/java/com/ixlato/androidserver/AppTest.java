package com.ixlato.androidserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1, open the app and start the server, and job 7, Exit. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final AppHarness harness = new AppHarness();

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void openingTheAppStartsTheServerAndExitStopsEverything() {
		harness.start();
		assertNotNull(harness.gui.getSupportActionBar());
		assertEquals(12, harness.menu().size());
		Notification notification = shadowOf(harness.service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(2131230892, notification.getSmallIcon().getResId());
		assertEquals(harness.app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(harness.app.getString(R.string.preference_file_key), harness.app.getString(2131886295));
		assertTrue(AppHarness.serverListening());

		harness.pick(R.id.menu_exit);
		AppHarness.idleUntil(() -> harness.gui.isFinishing());
		assertTrue(AppHarness.serverGot("EXIT"));
		assertFalse(AppHarness.serverListening());
		assertEquals(harness.app.getString(R.string.daemon_status_stopped), harness.status());
		assertTrue(shadowOf(harness.service).isStoppedBySelf());
	}
}
