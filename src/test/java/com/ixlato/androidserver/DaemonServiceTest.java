package com.ixlato.androidserver;

import static com.ixlato.androidserver.AppHarness.device;
import static com.ixlato.androidserver.AppHarness.idleUntil;
import static com.ixlato.androidserver.AppHarness.serverCount;
import static com.ixlato.androidserver.AppHarness.serverGot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import shadows.ShadowUsbDeviceConnection;

/** The daemon: USB devices, device list, mDNS, licence check, Steam Link licence. */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
	private final AppHarness harness = new AppHarness();
	private final UsbManager usbManager = (UsbManager) harness.app.getSystemService(Context.USB_SERVICE);

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void attachedDeviceIsSharedAndDetachedDeviceRemoved() throws Exception {
		harness.start().send(DaemonService.MessageType.REGISTER_CLIENT, null);
		UsbDevice device = attach("/dev/bus/usb/009/004", 0x1234, 0x5678, true);
		idleUntil(() -> serverGot("ADD_DEVICE,9004,/dev/bus/usb/009/004,Maker,Pad X,SN1,0,"));
		String command = ShadowLog.getLogsForTag("vhusbd").stream().filter(item -> item.msg.contains("ADD_DEVICE"))
				.findFirst().get().msg;
		byte[] descriptor = Base64.decode(command.substring(command.lastIndexOf(',') + 1), 0);
		assertArrayEquals(new byte[] {18, 1, 0, 2}, Arrays.copyOf(descriptor, 4));
		assertEquals("ADDED", event().getString("event"));
		UsbDeviceConnection connection = connection("/dev/bus/usb/009/004");

		shadowOf(usbManager).removeUsbDevice(device);
		harness.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idleUntil(() -> serverGot("REMOVE_DEVICE,9004"));
		idleUntil(() -> harness.replies.size() > 1);
		assertEquals("REMOVED", event().getString("event"));
		assertTrue(closed(connection));
	}

	@Test
	public void shutdownWhileTheServerRunsEndsItAndReleasesWhatItHeld() throws Exception {
		harness.start();
		attach("/dev/bus/usb/009/008", 0x1234, 0x5678, true);
		idleUntil(() -> serverGot("ADD_DEVICE,9008,"));
		UsbDeviceConnection connection = connection("/dev/bus/usb/009/008");
		harness.send(DaemonService.MessageType.SHUTDOWN, null);
		assertTrue(shadowOf(harness.service).isStoppedBySelf());

		harness.serviceController.destroy();
		assertTrue(serverGot("EXIT"));
		assertFalse(AppHarness.listening(7575));
		assertNull(harness.advertised("UsbShare USB Sharing", "_vhusb._tcp"));
		Object usbReceiver = ReflectionHelpers.getField(harness.service, "usbReceiver");
		assertTrue(shadowOf(harness.app).getRegisteredReceivers().stream().noneMatch(item -> item.broadcastReceiver == usbReceiver));
		assertTrue(closed(connection));
	}

	@Test
	public void permissionIgnoresAndSpeedDecideWhatIsShared() throws Exception {
		harness.start();
		attach("/dev/bus/usb/009/005", 0x0bda, 0x8153, true);
		UsbDevice asking = attach("/dev/bus/usb/009/006", 0x1234, 0x5678, false);
		harness.app.sendBroadcast(permissionAnswer(asking, false));
		AppHarness.idle();
		shadowOf(usbManager).addOrUpdateUsbDevice(asking, true);
		harness.app.sendBroadcast(permissionAnswer(asking, true));
		idleUntil(() -> serverGot("ADD_DEVICE,9006,"));
		assertEquals(1, serverCount("ADD_DEVICE"));

		String kernel = System.getProperty("os.version");
		System.setProperty("os.version", "4.9.0");
		try {
			String[][] speeds = {{"1118", "766", "Controller", "480"}, {"1133", "1", "Racing Wheel", "12"}, {"4660", "1", "Pad", "480"}};
			for (int i = 0; i < speeds.length; i++) {
				UsbDevice device = device("/dev/bus/usb/008/00" + i, Integer.parseInt(speeds[i][0]),
						Integer.parseInt(speeds[i][1]), speeds[i][2]);
				shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
				harness.service.handleDeviceAttached(device);
				String prefix = "ADD_DEVICE,800" + i + ",/dev/bus/usb/008/00" + i + ",Maker," + speeds[i][2] + ",SN1," + speeds[i][3] + ",";
				idleUntil(() -> serverGot(prefix));
			}
		} finally {
			System.setProperty("os.version", kernel);
		}
	}

	@Test
	public void deviceListNamesEachSharedDevice() {
		harness.start();
		attach("/dev/bus/usb/009/007", 0x1234, 0x5678, true);
		idleUntil(() -> serverGot("ADD_DEVICE,9007,"));
		harness.send(DaemonService.MessageType.GET_DEVICE_LIST, null);
		Message reply = harness.replies.get(0);
		assertEquals(DaemonService.MessageType.DEVICE_LIST.ordinal(), reply.what);
		assertEquals(List.of("4660", "22136", "Maker", "Pad, \u0001X"), reply.getData().getStringArrayList("9007"));
	}

	@Test
	public void mdnsAdvertisesTheServerWhileItRuns() {
		harness.start();
		NsdServiceInfo advertised = harness.advertised("UsbShare USB Sharing", "_vhusb._tcp");
		assertEquals(7575, advertised.getPort());
		assertTrue(advertised.getAttributes().containsKey(DaemonService.computeSerial(harness.app, harness.app.getApplicationInfo())));

		harness.send(DaemonService.MessageType.STOP_SERVER_PROCESS, null);
		idleUntil(() -> harness.advertised("UsbShare USB Sharing", "_vhusb._tcp") == null);
	}

	@Test
	public void licenceCheckAtStartFailsOverToBillingAndStaysUnlicensed() throws Exception {
		harness.start();
		idleUntil(() -> ShadowLog.getLogsForTag("usbshare-daemon").stream()
				.anyMatch(item -> item.msg.startsWith("License query failed")));
		BillingClient billingClient = ReflectionHelpers.getField(harness.service, "billingClient");
		assertNotNull(billingClient);
		assertFalse(billingClient.isReady());

		Purchase purchase = new Purchase("{\"purchaseToken\":\"t\",\"productIds\":[\"p\"]}", "");
		for (String answer : new String[] {"{\"purchaseState\":\"1\"}", "{\"purchaseState\":\"2\"}", "{\"error\":\"e\"}"}) {
			harness.service.handlePurchaseValidation(purchase, new JSONObject(answer));
		}
		harness.service.handleKeyResponse(new JSONObject("{\"error\":\"e\"}"));
		AppHarness.idle();
		assertFalse(serverGot("SET_LICENSE"));
		assertEquals("", harness.text(R.id.license_status));
	}

	@Test
	public void steamLinkLicenceReachesTheServerFromSteamLinkOnly() {
		harness.start();
		Bundle data = new Bundle();
		data.putString("client", "other.app");
		data.putString("licensed_devices", "2");
		harness.send(DaemonService.MessageType.SET_STEAM_LICENSE, data);
		data.putString("client", "com.valvesoftware.steamlink.IxlaTo");
		harness.send(DaemonService.MessageType.SET_STEAM_LICENSE, data);
		idleUntil(() -> serverGot("SET_STEAM_LICENSE,2") && ShadowLog.getLogsForTag("usbshare-daemon").stream()
				.anyMatch(item -> item.msg.startsWith("License steam notify failed")));
		assertEquals(1, serverCount("SET_STEAM_LICENSE"));
	}

	private UsbDevice attach(String name, int vendorId, int productId, boolean permitted) {
		UsbDevice device = device(name, vendorId, productId, "Pad, \u0001X");
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
		harness.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		AppHarness.idle();
		return device;
	}

	/** What the system broadcasts to the daemon's permission request when the user answers. */
	private static Intent permissionAnswer(UsbDevice device, boolean granted) {
		return new Intent("com.ixlato.androidserver.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
	}

	private UsbDeviceConnection connection(String name) {
		Map<String, UsbDeviceConnection> openConnections = ReflectionHelpers.getField(harness.service, "openConnections");
		return openConnections.get(name);
	}

	private static boolean closed(UsbDeviceConnection connection) throws IOException {
		return ((ShadowUsbDeviceConnection) Shadow.extract(connection)).isClosed();
	}

	private Bundle event() {
		Message event = harness.replies.get(harness.replies.size() - 1);
		assertEquals(DaemonService.MessageType.DEVICE_EVENT.ordinal(), event.what);
		return event.getData();
	}
}
