package com.ixlato.androidserver;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test (the README's test command leaves it out): runs the app under Robolectric
 * with the host's part done by AppHarness, prints what GUI shows and what the server logged, then
 * ends, and the server with it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() {
		AppHarness harness = new AppHarness().start();
		AppHarness.idleUntil(() -> AppHarness.serverGot("GET_EASYFIND_STATUS"));
		for (int id : new int[] {R.id.daemonStatus, R.id.license_status, R.id.easyFindAddress, R.id.easyFindButton}) {
			if (harness.gui.findViewById(id).getVisibility() == View.VISIBLE && !harness.text(id).isEmpty()) {
				System.out.println("GUI: " + harness.text(id));
			}
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("vhusbd")) {
			System.out.println("vhusbd: " + item.msg);
		}
		harness.stop();
	}
}
