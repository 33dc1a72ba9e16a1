/*
 * Robolectric tests of the app's whole lifecycle, driven through AppHarness. Launching GUI starts
 * DaemonService, which runs the server process and shows the running status. The Exit menu item
 * stops the server, finishes GUI and stops the service. The tests wait with idleUntil because the
 * server's start and stop complete off the main thread.
 */
package com.ixlato.androidserver;

import static com.ixlato.androidserver.AppHarness.idleUntil;
import static com.ixlato.androidserver.AppHarness.serverGot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening the app starts the server, and Exit stops it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final AppHarness harness = new AppHarness();

	@After
	public void tearDown() {
		// This runs after a failed test too, so any server child process is ended and port 7575 is
		// free for the next test.
		harness.stop();
	}

	@Test
	public void openingTheAppStartsTheServerAndExitStopsEverything() {
		harness.start();
		assertNotNull(harness.gui.getSupportActionBar());
		// Once the server runs, the toolbar menu holds 12 items.
		assertEquals(12, harness.menu().size());
		Toolbar toolbar = harness.gui.findViewById(R.id.guiToolbar);
		// The toolbar's first child is taken as its title view.
		TextView title = (TextView) toolbar.getChildAt(0);
		assertEquals(harness.app.getString(R.string.app_name), title.getText().toString());
		// dark title on the light bar
		assertTrue(Color.luminance(((ColorDrawable) toolbar.getBackground()).getColor()) - Color.luminance(title.getCurrentTextColor()) > 0.5f);
		Notification notification = shadowOf(harness.service).getLastForegroundNotification();
		assertEquals(2131230892, notification.getSmallIcon().getResId());
		assertEquals(harness.app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(harness.app.getString(R.string.preference_file_key), harness.app.getString(2131886295));
		// A socket connect on localhost succeeds only while something accepts on 7575.
		assertTrue(AppHarness.listening(7575));

		harness.pick(R.id.menu_exit);
		// isFinishing is polled because the server's stop completes off the main thread.
		idleUntil(() -> harness.gui.isFinishing());
		assertTrue(serverGot("EXIT"));
		assertFalse(AppHarness.listening(7575));
		assertEquals(harness.app.getString(R.string.daemon_status_stopped), harness.status());
		assertTrue(shadowOf(harness.service).isStoppedBySelf());
	}

	@Test
	public void exitWithTheServerStoppedShutsDownAtOnce() {
		harness.start().send(DaemonService.MessageType.STOP_SERVER_PROCESS, null);
		idleUntil(() -> harness.shows(R.string.daemon_status_stopped));
		harness.pick(R.id.menu_exit);
		// With the server already stopped, Exit finishes GUI within the pick itself, since nothing
		// waits between the pick and this check.
		assertTrue(harness.gui.isFinishing());
		assertTrue(shadowOf(harness.service).isStoppedBySelf());
	}

	@Test
	public void serverThatCannotStartShowsTheError() {
		// launch is used instead of start, because start waits for the running status and would
		// time out after 15 seconds when no library can be found here.
		harness.app.getApplicationInfo().nativeLibraryDir = "/nonexistent";
		harness.launch();
		idleUntil(() -> harness.shows(R.string.daemon_status_error));
		assertFalse(AppHarness.listening(7575));
	}
}
