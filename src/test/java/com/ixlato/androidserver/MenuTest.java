/*
 * Tests each menu item except Exit by acting as a user would: pick the item, press buttons on
 * whatever AlertDialog is latest, and then check what reached the shared preferences, the server's
 * logged commands, the mDNS adverts, the clipboard or the started activities. The ignore list and
 * the reverse client list are edited inside their dialog, and nothing is kept until the neutral
 * button saves it. Reopening a dialog afterwards shows that the saved values come back from the
 * daemon or the server.
 */
package com.ixlato.androidserver;

import static com.ixlato.androidserver.AppHarness.click;
import static com.ixlato.androidserver.AppHarness.device;
import static com.ixlato.androidserver.AppHarness.dialog;
import static com.ixlato.androidserver.AppHarness.idleUntil;
import static com.ixlato.androidserver.AppHarness.serverGot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The menu, except Exit (AppTest). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final AppHarness harness = new AppHarness();

	@After
	public void tearDown() {
		// This also ends any server a failed test left running, so each test's start gets a fresh
		// one.
		harness.stop();
	}

	@Test
	public void aboutShowsNameVersionAndBuildWithLinkedInfo() {
		harness.start().pick(R.id.menu_about);
		assertEquals(harness.app.getString(R.string.app_name) + " v1.0 (Build: 1)", shadowOf(dialog()).getTitle());
		Spanned message = (Spanned) shadowOf(dialog()).getMessage();
		// The message carries exactly one link span.
		assertEquals(1, message.getSpans(0, message.length(), URLSpan.class).length);
	}

	@Test
	public void viewLogShowsTheLogAndCopiesIt() {
		harness.start().pick(R.id.menu_view_log);
		AlertDialog dialog = dialog();
		String log = ((TextView) dialog.findViewById(R.id.logTextContent)).getText().toString();
		assertTrue(log.contains("D/usbshare-daemon: mdns service sucessfully registered"));
		assertTrue(log.contains("I/vhusbd: USB server libvhusbdan.so started"));
		dialog.findViewById(R.id.copy_log_button).performClick();
		ClipboardManager clipboard = (ClipboardManager) harness.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		dialog.findViewById(R.id.close_log_button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void ignoredDevicesAreEditedAndKeptByTheDaemon() {
		UsbManager usbManager = (UsbManager) harness.app.getSystemService(Context.USB_SERVICE);
		// Both devices are attached before start, so the daemon sees them when it comes up. The
		// first one is already on the ignore list that the dialog shows below.
		shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/009/002", 0x0bda, 0x8153, "Ethernet"), true);
		shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/009/003", 0x1234, 0x5678, "Pad"), true);
		harness.start().pick(R.id.menu_ignores);
		AlertDialog dialog = dialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		assertEquals(List.of("0bda/8153"), items(list));

		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog add = dialog();
		EditText input = (EditText) shadowOf(add).getView();
		// Each bad entry raises a toast and leaves the add dialog open. Input without a slash
		// gives the first text, and a slash with non-hex parts gives the second.
		for (String[] wrong : new String[][] {{"12", "格式错误，请使用十六进制，例如 0123/AE3C"}, {"zz/1", "错误，不是十六进制数"}}) {
			input.setText(wrong[0]);
			click(add, DialogInterface.BUTTON_POSITIVE);
			assertEquals(wrong[1], ShadowToast.getTextOfLatestToast());
			assertTrue(add.isShowing());
		}
		input.setText("0123/AE3C");
		click(add, DialogInterface.BUTTON_POSITIVE);
		// Valid hex closes the dialog and is stored in lower case, as the list below shows
		// ("0123/ae3c").
		assertFalse(add.isShowing());

		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// The add dialog's neutral button opens a picker of the attached devices. It offers only
		// the device that is not yet ignored, labelled as product name with vendor/product ids.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog picker = dialog();
		assertEquals(1, picker.getListView().getCount());
		assertEquals("Pad(1234/5678)", picker.getListView().getItemAtPosition(0));
		shadowOf(picker).clickOnItem(0);
		assertEquals(List.of("0bda/8153", "0123/ae3c", "1234/5678"), items(list));

		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Remove with nothing checked only raises a toast.
		assertEquals("请选择要移除的设备", ShadowToast.getTextOfLatestToast());
		list.setItemChecked(0, true);
		// The positive button removes the checked entry, and the neutral button saves the list as
		// comma-separated ids.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("0123/ae3c,1234/5678", harness.preferences().getString(harness.app.getString(2131886182), null));

		harness.pick(R.id.menu_ignores);
		assertEquals(List.of("0123/ae3c", "1234/5678"), items((ListView) shadowOf(dialog()).getView()));
	}

	@Test
	public void reverseClientsAreEditedAndKeptByTheServer() {
		harness.start().pick(R.id.menu_reverse_clients);
		AlertDialog dialog = dialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		assertEquals(List.of(), items(list));
		// An empty entry adds nothing. A bare host gets port 7573 appended, and an entry that
		// already has a port is kept as given.
		for (String entry : new String[] {"", "host", "other:7000"}) {
			click(dialog, DialogInterface.BUTTON_NEGATIVE);
			((EditText) shadowOf(dialog()).getView()).setText(entry);
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals(List.of("host:7573", "other:7000"), items(list));
		list.setItemChecked(1, true);
		// This removes "other:7000" before the save, so the server receives only the remaining
		// client.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		idleUntil(() -> serverGot("SET_REVERSE_CLIENTS,host:7573"));

		harness.pick(R.id.menu_reverse_clients);
		assertEquals(List.of("host:7573"), items((ListView) shadowOf(dialog()).getView()));
	}

	@Test
	public void licenceDialogPurchaseConnectsBillingWhichAnswersUnpaid() {
		harness.start();
		// With arg1 0 no dialog opens; with arg1 1 a licence dialog does, and its neutral button
		// there leaves billing unconnected.
		harness.tellGui(DaemonService.MessageType.LICENSE, 0, "unlicensed,1", null);
		assertNull(dialog());
		harness.tellGui(DaemonService.MessageType.LICENSE, 1, "unlicensed", null);
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertNull(ReflectionHelpers.getField(harness.gui, "billingClient"));

		harness.pick(R.id.menu_license);
		// The licence menu item asks the server for GET_LICENSE before its dialog shows the
		// no-licence text.
		idleUntil(() -> serverGot("GET_LICENSE"));
		assertEquals(harness.app.getString(R.string.no_license), shadowOf(dialog()).getMessage().toString());
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		// Only the licence menu dialog's neutral button creates a billing client.
		BillingClient billingClient = ReflectionHelpers.getField(harness.gui, "billingClient");
		assertNotNull(billingClient);
		// Under Robolectric billing never becomes ready, so the test waits for a closed or
		// disconnected state instead. No licence reaches the server or the status line.
		idleUntil(() -> billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED
				|| billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED);
		assertFalse(billingClient.isReady());
		assertFalse(serverGot("SET_LICENSE"));
		assertEquals("", harness.text(R.id.license_status));
	}

	@Test
	public void sslCertificateIsLoadedCheckedAndDisabled() throws Exception {
		harness.start().pick(R.id.menu_ssl_config);
		assertEquals("SSL 未激活，未设置证书", shadowOf(dialog()).getMessage().toString());
		File serverPem = new File(harness.app.getFilesDir(), "server.pem");
		pickPem("expired.pem");
		// An expired certificate only gets an error toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		pickPem("nokey.pem");
		assertEquals("错误，PEM 中未找到 RSA 私钥！", ShadowToast.getTextOfLatestToast());
		// Neither rejected PEM is copied into the app's files.
		assertFalse(serverPem.exists());

		pickPem("valid.pem");
		// A valid PEM replaces the plain advert with the SSL one, points config.ini at the copied
		// server.pem in a single sslCert line, and serves TLS on 7574.
		idleUntil(() -> harness.advertised("UsbShare USB Sharing (SSL)", "_ssl_vhusb._tcp") != null);
		File configIni = new File(harness.app.getFilesDir(), "config.ini");
		assertEquals(List.of("sslCert=" + serverPem), Files.readAllLines(configIni.toPath()).stream()
				.filter(line -> line.startsWith("sslCert=")).collect(Collectors.toList()));
		assertEquals("CN=usbshare.test,O=UsbShare Test", tlsPeerOn7574().getSubjectX500Principal().getName());
		assertEquals(7574, harness.advertised("UsbShare USB Sharing (SSL)", "_ssl_vhusb._tcp").getPort());
		harness.pick(R.id.menu_ssl_config);
		assertEquals("SSL 已激活，使用证书: O=UsbShare Test", shadowOf(dialog()).getMessage().toString());

		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// Disabling SSL brings back the plain advert on 7575 with the running status and drops
		// every sslCert line.
		idleUntil(() -> harness.advertised("UsbShare USB Sharing", "_vhusb._tcp") != null
				&& harness.shows(R.string.daemon_status_running));
		assertFalse(Files.readString(configIni.toPath()).contains("sslCert="));
		assertEquals(7575, harness.advertised("UsbShare USB Sharing", "_vhusb._tcp").getPort());
	}

	@Test
	public void faqOpensTheBrowserOrShowsHelp() {
		harness.start().pick(R.id.menu_faq);
		Intent intent = shadowOf(harness.gui).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.usbshare.example/android_server_faq", intent.getDataString());
		// With activity checks on, a view intent that no activity resolves fails, so the second
		// pick falls back to the Help dialog.
		shadowOf(harness.app).checkActivities(true);
		harness.pick(R.id.menu_faq);
		assertEquals("Help", shadowOf(dialog()).getTitle());
		assertEquals(harness.app.getString(R.string.help_dialog_msg), shadowOf(dialog()).getMessage().toString());
	}

	/**
	 * Items are read from the adapter, not from visible rows, so the list needs no layout pass.
	 */
	private static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i));
		}
		return items;
	}

	/** The user picks this PEM file in the chooser that "加载证书" opens. */
	private void pickPem(String name) throws URISyntaxException {
		harness.pick(R.id.menu_ssl_config);
		// The SSL dialog's neutral button starts a file chooser for a result. The test answers it
		// with a file URI to the test resource.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(harness.gui).getNextStartedActivityForResult().intent;
		File pem = new File(getClass().getResource("/pem/" + name).toURI());
		shadowOf(harness.gui).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pem)));
		AppHarness.idle();
	}

	private static X509Certificate tlsPeerOn7574() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		// This trust manager accepts every chain without checks, so the handshake completes
		// whatever signed the test certificate. Only the peer's first certificate is read.
		context.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", 7574)) {
			return (X509Certificate) socket.getSession().getPeerCertificates()[0];
		}
	}
}
