/*
 * Tests the settings menu toggles and the status lines that GUI fills from daemon messages. Each
 * toggle test checks the preference the pick writes, the effect it has on the system or the
 * server, and that the effect is restored when the server starts again. The EasyFind and licence
 * tests feed GUI status messages through tellGui and compare the shown text after each one.
 */
package com.ixlato.androidserver;

import static com.ixlato.androidserver.AppHarness.idleUntil;
import static com.ixlato.androidserver.AppHarness.serverGot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.function.BooleanSupplier;

/** Settings: auto start at boot, Wi-Fi lock, wake lock, EasyFind, licence status line. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final AppHarness harness = new AppHarness();

	@After
	public void tearDown() {
		// Stopping releases the server so the next test's start can bind its ports again.
		harness.stop();
	}

	@Test
	public void autoStartStartsTheDaemonAtBootOnlyWhenOn() {
		// The pick writes auto_start true, which BootReceiver reads on the boot broadcast.
		harness.start().pick(R.id.auto_start);
		assertTrue(harness.preferences().getBoolean(harness.app.getString(R.string.auto_start), false));
		// The launch's own service start is cleared first, so the lookup below can only see the
		// one started at boot.
		shadowOf(harness.app).clearStartedServices();
		harness.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHarness.idle();
		assertEquals(DaemonService.class.getName(), shadowOf(harness.app).getNextStartedService().getComponent().getClassName());

		harness.pick(R.id.auto_start);
		assertFalse(harness.preferences().getBoolean(harness.app.getString(R.string.auto_start), true));
		harness.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHarness.idle();
		// With the preference now false, BootReceiver returns before starting anything.
		assertNull(shadowOf(harness.app).getNextStartedService());
	}

	@Test
	public void wifiLockFollowsTheMenuAndComesBackAtServerStart() {
		WifiManager wifiManager = (WifiManager) harness.app.getSystemService(Context.WIFI_SERVICE);
		// the Wi-Fi lock beside the multicast lock of the running server's mDNS
		lockFollowsTheMenu(R.id.menu_wifi_lock, R.string.wifi_lock, () -> shadowOf(wifiManager).getActiveLockCount() == 2);
	}

	@Test
	public void wakeLockFollowsTheMenuAndComesBackAtServerStart() {
		lockFollowsTheMenu(R.id.menu_wake_lock, R.string.wake_lock,
				() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Shared body for the Wi-Fi and wake lock tests. Turning the item on must hold the lock and
	 * store true. Stopping the server releases the lock, and starting it again takes the lock back
	 * because the preference stays true. Turning the item off releases the lock and stores false.
	 */
	private void lockFollowsTheMenu(int itemId, int preferenceKey, BooleanSupplier held) {
		harness.start().pick(itemId);
		assertTrue(held.getAsBoolean());
		assertTrue(harness.preferences().getBoolean(harness.app.getString(preferenceKey), false));
		// The menu is rebuilt so that the check mark reflects the stored preference.
		harness.gui.invalidateOptionsMenu();
		assertTrue(harness.menu().findItem(itemId).isChecked());

		harness.send(DaemonService.MessageType.STOP_SERVER_PROCESS, null);
		// a START that comes before the daemon's state is STOPPED does nothing
		idleUntil(() -> harness.shows(R.string.daemon_status_stopped));
		assertFalse(held.getAsBoolean());
		harness.send(DaemonService.MessageType.START_SERVER_PROCESS, null);
		idleUntil(held);

		harness.pick(itemId);
		assertFalse(held.getAsBoolean());
		assertFalse(harness.preferences().getBoolean(harness.app.getString(preferenceKey), true));
	}

	@Test
	public void easyFindIsEnabledShownPolledAndLinked() {
		// Enabling makes the server log ENABLE_EASYFIND and shows the address and button. Polling
		// then sets the button to the not-subscribed text.
		harness.start().pick(R.id.menu_easy_find);
		idleUntil(() -> serverGot("ENABLE_EASYFIND"));
		TextView address = harness.gui.findViewById(R.id.easyFindAddress);
		TextView button = harness.gui.findViewById(R.id.easyFindButton);
		assertEquals(View.VISIBLE, address.getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());
		idleUntil(() -> button.getText().toString().equals("(当前未订购 EasyFind 服务，无法使用)"));
		assertEquals("Easyfind 地址: an" + AppHarness.ANDROID_ID + ".easyfind.usbshare.example", address.getText().toString());

		ClickableSpan[] links = ((Spanned) address.getText()).getSpans(0, address.length(), ClickableSpan.class);
		// Of the address's two link spans, the second copies the host name to the clipboard and
		// the first opens the EasyFind page in a browser.
		links[1].onClick(address);
		ClipboardManager clipboard = (ClipboardManager) harness.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("an" + AppHarness.ANDROID_ID + ".easyfind.usbshare.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		links[0].onClick(address);
		assertEquals("https://www.usbshare.example/easyfind", shadowOf(harness.gui).getNextStartedActivity().getDataString());

		// Each "enabled,subscribed" pair from the server chooses the button's text, for the three
		// combinations listed here.
		String[][] statuses = {{"1,1", "EasyFind 已激活"}, {"1,0", "购买 EasyFind"}, {"0,1", "EasyFind 未激活"}};
		for (String[] status : statuses) {
			harness.tellGui(DaemonService.MessageType.GET_EASYFIND_STATUS, 0, status[0], null);
			assertEquals(status[1], button.getText().toString());
		}
		// the check mark follows the server's answers, enabled (2,0) and then disabled (0,0)
		idleUntil(() -> button.getText().toString().equals("(当前未订购 EasyFind 服务，无法使用)"));
		harness.gui.invalidateOptionsMenu();
		harness.pick(R.id.menu_easy_find);
		idleUntil(() -> serverGot("DISABLE_EASYFIND"));
		idleUntil(() -> button.getText().toString().equals("购买 EasyFind"));
		harness.gui.invalidateOptionsMenu();
		harness.pick(R.id.menu_easy_find);
		// A second enable makes the server's ENABLE_EASYFIND count reach 2.
		idleUntil(() -> AppHarness.serverCount("ENABLE_EASYFIND") == 2);
		long asked = AppHarness.serverCount("GET_EASYFIND_ADDRESS");
		// A status of 3 makes GUI ask the server for the address again, which is seen as a
		// GET_EASYFIND_ADDRESS count higher than before.
		harness.tellGui(DaemonService.MessageType.GET_EASYFIND_STATUS, 0, "3", null);
		idleUntil(() -> AppHarness.serverCount("GET_EASYFIND_ADDRESS") > asked);
	}

	@Test
	public void licenceStatusLineFollowsTheDaemon() {
		harness.start();
		// Each key chooses the line's text: the two named states have their own texts, any other
		// non-empty key such as "K" gets the third, and an empty key gets the last.
		String[][] keys = {{"TRIAL_EXPIRED", "试用期已过"}, {"REVOKED", "许可证已被吊销"}, {"K", "已授权"}, {"", "未授权"}};
		for (String[] key : keys) {
			Bundle data = new Bundle();
			data.putString("key", key[0]);
			harness.tellGui(DaemonService.MessageType.LICENSE_CHANGED, 0, null, data);
			assertEquals(key[1], harness.text(R.id.license_status));
		}
	}
}
