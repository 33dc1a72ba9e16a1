/*
 * Main screen of the Android server app: it binds to DaemonService, sends it commands and shows
 * what the daemon reports back, including server state, ignored USB devices, reverse clients, the
 * SSL certificate, the license and the EasyFind address. Outgoing commands go through sendMessage
 * as Messenger messages whose replyTo is clientMessenger. Replies arrive on MessageHandler, which
 * dispatches on msg.what to the handler and dialog methods below. Binding starts once the
 * permission request is answered, and after that follows onResume and onPause. SSL changes and
 * exit both stop the server first and do the rest when the STOPPED state reply arrives.
 */
package com.ixlato.androidserver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class GUI extends AppCompatActivity {

	/**
	 * Runs on the main looper, so every handler method it calls may touch views directly. Message
	 * types are matched by enum ordinal, so the daemon and this class must share the same
	 * MessageType order. Unknown types fall through to the default Handler behaviour.
	 */
	private static class MessageHandler extends Handler {
		final GUI activity;

		MessageHandler(Looper looper, GUI activity) {
			super(looper);
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DaemonService.MessageType.GET_DAEMON_STATE_ACK.ordinal()) {
				activity.handleDaemonState(msg);
			} else if (msg.what == DaemonService.MessageType.IGNORES.ordinal()) {
				activity.showIgnoresDialog(msg);
			} else if (msg.what == DaemonService.MessageType.GET_EASYFIND_ADDRESS.ordinal()) {
				activity.handleEasyFindAddress(msg);
			} else if (msg.what == DaemonService.MessageType.GET_EASYFIND_STATUS.ordinal()) {
				activity.handleEasyFindStatus(msg);
			} else if (msg.what == DaemonService.MessageType.REVERSE_CLIENTS.ordinal()) {
				activity.showReverseClientsDialog(msg);
			} else if (msg.what == DaemonService.MessageType.LICENSE.ordinal()) {
				activity.handleLicense(msg);
			} else if (msg.what == DaemonService.MessageType.LICENSE_CHANGED.ordinal()) {
				activity.showLicenseStatus(msg);
			} else {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Set as replyTo on every outgoing message and on REGISTER_CLIENT, so the daemon's answers
	 * come back to MessageHandler. It is built with the activity, so it exists before any binding
	 * happens.
	 */
	private final Messenger clientMessenger = new Messenger(new MessageHandler(Looper.getMainLooper(), this));

	/**
	 * Null until onServiceConnected registers with the daemon, and cleared again in
	 * onServiceDisconnected; sendMessage silently drops commands while it is null.
	 */
	private Messenger daemonMessenger;
	/**
	 * Last state reported by GET_DAEMON_STATE_ACK. It is null before the first reply, so
	 * isDaemonState is false for every state until then.
	 */
	private DaemonService.ServerState daemonState;
	private boolean serviceBound;
	/**
	 * Set by stopServer when the server must stop before the app can exit; the STOPPED reply then
	 * calls shutdownAndFinish, and the EasyFind polling thread stops on it.
	 */
	private boolean exitRequested;
	/**
	 * These two flags are raised before STOP_SERVER_PROCESS is sent and read in the STOPPED branch
	 * of handleDaemonState, which runs updateSslConfig; updateSslConfig clears both of them.
	 */
	private boolean sslDisablePending;
	private boolean sslRestartPending;
	/**
	 * Numeric EasyFind status from the last status reply, 0 until one arrives;
	 * onPrepareOptionsMenu treats 1 and 2 as enabled.
	 */
	private int easyFindStatus;
	private boolean easyFindPurchased;
	private String easyFindAddress;
	private BillingClient billingClient = null;
	/**
	 * Passed to the BillingClient builder; it ignores its arguments.
	 */
	private final PurchasesUpdatedListener purchasesListener =
			(result, list ) -> {};
	/**
	 * Registered as a field initializer so it exists before the activity starts, as
	 * registerForActivityResult requires. Only a RESULT_OK result that carries data leads to
	 * importPemFile with the picked Uri; a cancelled pick does nothing.
	 */
	final ActivityResultLauncher<Intent> pemPicker =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result.getResultCode() == RESULT_OK) {
					Intent data = result.getData();
					if (data != null) {
						importPemFile(data.getData());
					}
				}
			});
	/**
	 * Stays false until the permission request is answered (or is set at once before API 23);
	 * onResume and onPause bind and unbind only when it is true.
	 */
	boolean permissionsReady = false;

	private void setDaemonState(DaemonService.ServerState state) {
		daemonState = state;
	}

	/**
	 * Calls equals on the argument, so a null daemonState compares false instead of throwing.
	 */
	private boolean isDaemonState(DaemonService.ServerState state) {
		return state.equals(daemonState);
	}

	/**
	 * lockEnabled is the menu item's checked state before the click. A checked item therefore
	 * sends UNSET and an unchecked one SET, and onOptionsItemSelected flips the check mark
	 * afterwards.
	 */
	private void setWifiLock(boolean lockEnabled) {
		sendCommand(lockEnabled ?
				DaemonService.MessageType.UNSET_WIFI_LOCK :
				DaemonService.MessageType.SET_WIFI_LOCK);
	}

	private void setWakeLock(boolean lockEnabled) {
		sendCommand(lockEnabled ?
				DaemonService.MessageType.UNSET_WAKE_LOCK :
				DaemonService.MessageType.SET_WAKE_LOCK);
	}

	/**
	 * Same convention as the lock toggles: the stored value is the negation of the old checked
	 * state, which is the new state. onCreateOptionsMenu reads this key back with a default of
	 * false.
	 */
	private void setAutoStart(boolean autoStart) {
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(getString(R.string.auto_start), !autoStart);
		editor.apply();
	}

	private void sendCommand(DaemonService.MessageType type) {
		sendMessage(type, null, 0);
	}

	private void sendCommandWithArg(DaemonService.MessageType type, int arg) {
		sendMessage(type, null, arg);
	}

	private void sendCommandWithObj(DaemonService.MessageType type, Object obj) {
		sendMessage(type, obj, 0);
	}

	/**
	 * Every command is a Message whose what is the MessageType ordinal, with an optional obj, an
	 * int in arg1 and replyTo set to clientMessenger. Nothing is sent while no daemon is
	 * connected. A RemoteException is shown as a toast and logged, not rethrown.
	 */
	private void sendMessage(DaemonService.MessageType type, Object obj, int arg) {
		if (daemonMessenger == null) {
			return;
		}
		try {
			Message msg = Message.obtain(null, type.ordinal());
			if (obj != null) {
				msg.obj = obj;
			}
			msg.arg1 = arg;
			msg.replyTo = clientMessenger;
			daemonMessenger.send(msg);
		} catch (RemoteException e) {
			Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			Log.e("usbshare-gui", "Sending daemon msg, perhaps daemon is disconnected?, " + e.getLocalizedMessage());
		}
	}

	/**
	 * Loads the whole file into an array sized by the file length and decodes it with the platform
	 * charset. It accepts the file when the text contains the PRIVATE KEY marker anywhere; the key
	 * itself is not parsed. Any read error is shown as a toast and counts as invalid.
	 */
	private boolean validatePemKey(String path) {

		// Check private key is there
		try {
			File keyFile = new File(path);
			FileInputStream keyStream = new FileInputStream(keyFile);
			DataInputStream keyIn = new DataInputStream(keyStream);

			byte[] keyBytes = new byte[(int) keyFile.length()];
			keyIn.readFully(keyBytes);
			keyIn.close();

			String keyString = new String(keyBytes);
			if (keyString.indexOf("PRIVATE KEY") == -1) {
				Toast.makeText(this, "错误，PEM 中未找到 RSA 私钥！", Toast.LENGTH_LONG).show();
				return false;
			}
		} catch (IOException e) {
			Log.e("usbshare-gui", e.getMessage() == null ? e.toString() : e.getMessage());
			Toast.makeText(this, "错误，无法加载私钥, " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Copies the picked content to newserver.pem, parses an X.509 certificate from it, checks the
	 * certificate's dates and looks for a private key block. Only when all of this passes is the
	 * file copied over server.pem and the temporary copy deleted. The server is then stopped with
	 * sslRestartPending set, so the STOPPED reply calls updateSslConfig(false), which writes the
	 * sslCert line and starts the server again. On failure server.pem is left unchanged.
	 */
	private void importPemFile(Uri uri) {
		try {
			Context appContext = getApplicationContext();
			String newServerPemPath = appContext.getFilesDir() + "/newserver.pem";
			String serverPemPath = appContext.getFilesDir() + "/server.pem";
			InputStream in = getContentResolver().openInputStream(uri);
			if (in == null) {
				Log.e("usbshare-gui", "无法打开 PEM 文件");
				return;
			}

			FileOutputStream fos = new FileOutputStream(newServerPemPath);
			byte[] buffer = new byte[8192];

			// read returns -1 at end of stream, which ends the copy; both streams are closed on
			// this path.
			while (true) {
				int read = in.read(buffer);
				if (read <= 0) {
					in.close();
					fos.close();
					break;
				}
				fos.write(buffer, 0, read);
			}

			// Check date not expired
			FileInputStream fis = new FileInputStream(newServerPemPath);
			// generateCertificate reads the first certificate in the stream, so a PEM holding both
			// a certificate and a key is accepted here.
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			X509Certificate certificate;
			try {
				certificate = (X509Certificate) certificateFactory.generateCertificate(fis);
			} finally {
				fis.close();
			}
			// Throws CertificateExpiredException or CertificateNotYetValidException, both
			// CertificateExceptions caught below, when the current time falls outside the
			// certificate's dates.
			certificate.checkValidity();

			if (!validatePemKey(newServerPemPath)) {
				return;
			}

			// Copy the checked PEM file into place
			fis = new FileInputStream(newServerPemPath);
			fos = new FileOutputStream(serverPemPath);
			while (true) {
				int read = fis.read(buffer);
				if (read <= 0) {
					fos.close();
					fis.close();
					break;
				}

				fos.write(buffer, 0, read);
			}

			// Delete the temporary pem
			File file = new File(newServerPemPath);
			//noinspection ResultOfMethodCallIgnored
			file.delete();

			Toast.makeText(this, "SSL 已启用，UsbShare 现在将重新启动...",
					Toast.LENGTH_LONG).show();
			// The flag is raised before the stop command so it is already set when the STOPPED
			// reply is handled.
			sslRestartPending = true;
			sendCommand(DaemonService.MessageType.STOP_SERVER_PROCESS);
		} catch (IOException | CertificateException e) {
			Log.e("usbshare-gui", e.getMessage() == null ? e.toString() : e.getMessage());
			Toast.makeText(this, "Error: " + e.getLocalizedMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Streams config.ini into newconfig.ini while dropping every line that starts with sslCert=,
	 * then appends one sslCert line for server.pem unless SSL is being disabled. For example
	 * "port=1" and "sslCert=/old.pem" become "port=1" and "sslCert=<files dir>/server.pem". The
	 * original is deleted and the new file copied back in its place, and only then is the server
	 * started. Both pending SSL flags are cleared at the end, even after an error.
	 */
	private void updateSslConfig(boolean sslIsDisabled) {
		try {
			Context appContext = getApplicationContext();
			String configIni = appContext.getFilesDir() + "/config.ini";
			String newConfigIni = appContext.getFilesDir() + "/newconfig.ini";
			FileInputStream fis = new FileInputStream(configIni);
			FileOutputStream fos = new FileOutputStream(newConfigIni);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			String line;

			// Copy config, then add the SSL cert if enabled
			while ((line = reader.readLine()) != null) {
				// Just ignore sslCert - we will add ours later if required
				if (!line.startsWith("sslCert=")) {
					writer.write(line);
					writer.newLine();
				}
			}

			// Appending after the filter keeps exactly one sslCert line when SSL is enabled and
			// none when it is disabled.
			if (!sslIsDisabled) {
				String option = "sslCert=" + appContext.getFilesDir() +
						"/server.pem";
				writer.write(option);
				writer.newLine();
			}

			reader.close();
			writer.close();
			fis.close();
			fos.close();

			File origConfig = new File(configIni);
			// If the old config cannot be deleted, the new one is not copied in and the server is
			// not restarted; the error is only reported.
			if (origConfig.delete()) {
				// We have deleted original config - now copy new to original
				byte[] buffer = new byte[1024];
				fis = new FileInputStream(newConfigIni);
				fos = new FileOutputStream(configIni);
				while (true) {
					int read = fis.read(buffer);
					if (read <= 0) {
						break;
					}
					fos.write(buffer, 0, read);
				}
				fis.close();
				fos.close();

				// Starting only after the copy means the server reads the rewritten config.
				sendCommand(DaemonService.MessageType.START_SERVER_PROCESS);
			} else {
				Log.e("usbshare-gui", "Couldnt update server config " +
						"(old config couldnt be deleted!)"
				);
				Toast.makeText(this,
						"Couldnt update server config (old config couldnt be deleted!)",
						Toast.LENGTH_LONG).show();
			}

			// Delete new config
			File newConfig = new File(newConfigIni);
			//noinspection ResultOfMethodCallIgnored
			newConfig.delete();
		} catch (IOException e) {
			Log.e("usbshare-gui", e.getMessage() == null ? e.toString() : e.getMessage());
			Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
					Toast.LENGTH_SHORT).show();
		}

		// No longer doing the update
		sslDisablePending = false;
		sslRestartPending = false;
	}

	/**
	 * Returns true when any line of config.ini starts with sslCert=. A missing config.ini or a
	 * read error is shown as a toast and gives false.
	 */
	private boolean isSslConfigured() {
		boolean sslCertConfigured = false;
		try {
			Context appContext = getApplicationContext();
			String configIni = appContext.getFilesDir() + "/config.ini";
			FileInputStream fis = new FileInputStream(configIni);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("sslCert=")) {
					sslCertConfigured = true;
					break;
				}
			}
			reader.close();
			fis.close();
		} catch (FileNotFoundException e) {
			Log.e("usbshare-gui",
					e.getMessage() == null ? e.toString() : e.getMessage());
			Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Log.i("usbshare-gui",
					e.getMessage() == null ? e.toString() : e.getMessage());
			Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();
		}
		return sslCertConfigured;
	}

	/**
	 * Parses the HTML and swaps each URLSpan for the ClickableSpan built by replaceUrlSpan, so
	 * taps run app code instead of opening the href. LinkMovementMethod is needed for the spans to
	 * get clicks at all.
	 */
	private void setLinkedHtml(TextView textView, String htmlText) {
		CharSequence htmlContent = Html.fromHtml(htmlText);
		SpannableStringBuilder spannable = new SpannableStringBuilder(htmlContent);
		URLSpan[] spans = spannable.getSpans(0, htmlContent.length(), URLSpan.class);
		for (URLSpan span : spans) {
			replaceUrlSpan(spannable, span);
		}
		textView.setText(spannable);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void setDefaultLicenseMessage(AlertDialog.Builder dialog) {
		dialog.setMessage(R.string.season);
	}

	/**
	 * Adds a purchase button whose click goes through onUnlicensedNeutral, which starts billing
	 * only if a license query can be built.
	 */
	private void setUnlicensedMessage(AlertDialog.Builder dialog,
	                                  String licenseQuery) {
		dialog.setMessage(R.string.no_license);
		dialog.setNeutralButton(getString(R.string.purchase_here),
				(dialog2, which) -> onUnlicensedNeutral(licenseQuery, dialog2, which)
		);
	}

	/**
	 * licenseQuery is the string the daemon sent with the LICENSE reply; if it contains
	 * "unlicensed" the purchase variant is shown, otherwise the default message.
	 */
	private void showLicenseDialog(String licenseQuery) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.license);
		if (licenseQuery.contains("unlicensed")) {
			setUnlicensedMessage(dialog, licenseQuery);
		} else {
			setDefaultLicenseMessage(dialog);
		}
		dialog.setNegativeButton(getString(R.string.ok),
				(dialog2, which) -> dialog2.cancel()
		);
		dialog.show();
	}

	/**
	 * The built query is used only as a gate here: it is empty when the serial is unknown, when
	 * licenseQuery has fewer than two comma-separated fields, or when encoding fails, and then no
	 * billing is started.
	 */
	private void onUnlicensedNeutral(String licenseQuery,
	                                 DialogInterface dialog, int which) {
		// Make sure licenseQuery will give a valid response before starting the purchase
		String query = buildLicenseQuery(licenseQuery);
		if (!query.isEmpty()) {
			requestPermissionsAfterLicense();
		}
	}

	/**
	 * When config.ini names a certificate, server.pem is parsed and its subject name is shown
	 * without its first component. getName gives an RFC 2253 string, so "CN=host,O=Org,C=US" shows
	 * as "O=Org,C=US"; a name with no comma gives indexOf -1, start 0, and is shown whole. A parse
	 * failure is shown as a toast and the dialog reports SSL as inactive.
	 */
	private void showSslDialog() {
		String certInfo = null;
		if (isSslConfigured()) {
			try {
				CertificateFactory certificateFactory =
						CertificateFactory.getInstance("X.509");
				FileInputStream fis = new FileInputStream(
						getApplicationContext().getFilesDir() + "/server.pem");
				X509Certificate certificate =
						(X509Certificate) certificateFactory.generateCertificate(fis);
				fis.close();
				String dn = certificate.getSubjectX500Principal().getName();
				certInfo = dn.substring(dn.indexOf(",") + 1);
			} catch (IOException | CertificateException e) {
				Log.e("usbshare-gui",
						e.getMessage() == null ? e.toString() : e.getMessage());
				Toast.makeText(this, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
		String dialogMsg = certInfo == null ?
				"SSL 未激活，未设置证书" :
				"SSL 已激活，使用证书: " + certInfo;
		new AlertDialog.Builder(this)
				.setTitle("SSL")
				.setMessage(dialogMsg)
				.setPositiveButton("关闭", (dialog, which) -> dialog.cancel())
				.setNeutralButton("加载证书", (dialog, which) -> loadPemClicked(dialog, which))
				.setNegativeButton("不使用 SSL", (dialog, which) -> disableSslClicked(this, dialog, which))
				.show();
	}

	/**
	 * The picker result arrives later through pemPicker; the SSL dialog is closed immediately.
	 */
	private void loadPemClicked(DialogInterface dialog, int which) {
		showPemChooser();
		dialog.cancel();
	}

	private void showPemChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		pemPicker.launch(Intent.createChooser(intent, "请选择一个 PEM 文件"));
	}

	/**
	 * Raises sslDisablePending and stops the server; the STOPPED reply then runs
	 * updateSslConfig(true), which drops the sslCert line and restarts the server. server.pem
	 * itself stays on disk.
	 */
	private void disableSslClicked(GUI gui, DialogInterface dialog, int which) {
		Toast.makeText(gui, "SSL 已禁用，UsbShare 将重新启动...", Toast.LENGTH_LONG).show();
		sslDisablePending = true;
		gui.sendCommand(DaemonService.MessageType.STOP_SERVER_PROCESS);
		dialog.cancel();
	}

	/**
	 * Lists attached USB devices as "name(vvvv/pppp)" with four-digit hex IDs, skipping any ID
	 * pair already in ignoredDeviceString. That string is the list as the daemon last sent it, so
	 * entries added in this dialog session are not filtered out. A pick takes the text between the
	 * last '(' and the final character, so "Keyboard(046d/c31c)" adds "046d/c31c" even when the
	 * product name holds parentheses.
	 */
	private void showUsbDevicePicker(String ignoredDeviceString,
	                                 GUI gui,
	                                 ArrayList<String> ignoredDevices,
	                                 ArrayAdapter<String> adapter,
	                                 DialogInterface dialog,
	                                 int which) {
		UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		if (manager == null) {
			Log.e("usbshare-gui", "Your Android device has no USB service!");
			return;
		}

		HashMap<String, UsbDevice> usbDevices = manager.getDeviceList();
		final List<String> deviceList = new ArrayList<>();
		for (UsbDevice usbDevice : usbDevices.values()) {
			String entry = String.format("%04x/%04x",
					usbDevice.getVendorId(),
					usbDevice.getProductId()
			);
			if (!ignoredDeviceString.contains(entry)) {
				deviceList.add(String.format("%s(%04x/%04x)",
						usbDevice.getProductName(),
						usbDevice.getVendorId(),
						usbDevice.getProductId()
				));
			}
		}
		final String[] devices = deviceList.toArray(new String[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(gui);
		builder.setTitle("请选择要忽略的设备")
				.setItems(devices, (devDialog, index) -> {
					int startIndex = deviceList.get(index).lastIndexOf('(');
					String entry = deviceList.get(index).substring(
							startIndex + 1,
							deviceList.get(index).length() - 1);
					ignoredDevices.add(entry);
					adapter.notifyDataSetChanged();
				});
		AlertDialog picker = builder.create();
		picker.show();
	}

	/**
	 * Asks for a typed vendor/product ID pair or offers the USB picker through the neutral button.
	 * The positive button's listener is replaced after show, because getButton only returns a
	 * button once the dialog is shown, and the replacement lets invalid input keep the dialog
	 * open.
	 */
	private void showAddVidPidDialog(GUI gui,
	                                 String ignoredDeviceString,
	                                 ArrayList<String> ignoredDevices,
	                                 ArrayAdapter<String> adapter,
	                                 View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(gui);
		builder.setTitle("请输入十六进制的厂商 ID/产品 ID，或进行选择");

		final EditText input = new EditText(gui);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		builder.setPositiveButton("确定",
						(dialog, which) -> {
						});
		builder.setNegativeButton("取消",
				(dialog, which) -> dialog.cancel());
		builder.setNeutralButton("选择..", (dialog, which) ->
				showUsbDevicePicker(
						ignoredDeviceString,
						gui,
						ignoredDevices,
						adapter,
						dialog,
						which)
		);

		AlertDialog addDeviceDialog = builder.create();

		addDeviceDialog.show();
		addDeviceDialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(buttonView -> addVidPidEntry(input,
						ignoredDevices,
						adapter,
						addDeviceDialog,
						buttonView));
	}

	/**
	 * Splits at the first '/', parses both halves as base-16 and stores them re-formatted with
	 * %04x, so "123/AE3C" becomes "0123/ae3c". Input without a slash, or with an empty or non-hex
	 * half, gives a toast and leaves the dialog open. Duplicates are not checked, and values above
	 * ffff print with more digits.
	 */
	private void addVidPidEntry(TextView addDeviceTextView,
	                            ArrayList<String> ignoredDevices,
	                            ArrayAdapter<String> adapter,
	                            AlertDialog dialog,
	                            View view) {
		String deviceString = addDeviceTextView.getText().toString();
		int startIndex = deviceString.indexOf('/');
		if (startIndex == -1) {
			Toast.makeText(getApplicationContext(), "格式错误，请使用十六进制，例如 0123/AE3C", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean validHex = true;
		long vendorId = 0;
		long productId = 0;
		try {
			vendorId = Long.parseLong(deviceString.substring(0, startIndex), 16);
			productId = Long.parseLong(deviceString.substring(startIndex + 1), 16);
		} catch (NumberFormatException e) {
			validHex = false;
		}
		if (!validHex) {
			Toast.makeText(getApplicationContext(), "错误，不是十六进制数", Toast.LENGTH_SHORT).show();
			return;
		}
		ignoredDevices.add(String.format("%04x/%04x", vendorId, productId));
		adapter.notifyDataSetChanged();
		dialog.dismiss();
	}

	/**
	 * Shows the daemon's comma-separated ignore list as a multi-choice list; an empty string gives
	 * an empty list. The adapter is backed by ignoredDevices, so adds and removes change the list
	 * that the OK button sends. After show, the positive button is rebound to remove checked rows
	 * and the negative button to open the add dialog, and neither of them closes this dialog.
	 */
	private void showIgnoresDialog(Message msg) {
		final String ignoredDeviceString = (String) msg.obj;
		final ArrayList<String> ignoredDevices = new ArrayList<>();
		StringTokenizer tokenizer = new StringTokenizer(ignoredDeviceString, ",");
		while (tokenizer.hasMoreElements()) {
			ignoredDevices.add((String) tokenizer.nextElement());
		}

		final ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_multiple_choice,
				ignoredDevices);
		listView.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(listView)
				.setTitle(R.string.menu_ignores)
				.setNeutralButton(R.string.ok,
						(dialog, which) -> onSaveIgnores(ignoredDevices,
								dialog,
								which)
				)
				.setNegativeButton(R.string.cancel, (dialog, which) -> {
				})
				.setPositiveButton(R.string.delete, (dialog, which) -> {
				});
		AlertDialog ignoresDialog = builder.create();
		ignoresDialog.show();
		ignoresDialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(view -> removeCheckedIgnores(listView,
						adapter,
						view));
		ignoresDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
				.setOnClickListener(view -> showAddVidPidDialog(this,
						ignoredDeviceString,
						ignoredDevices,
						adapter,
						view));
	}

	/**
	 * Sends the edited list to the daemon and closes the dialog; the daemon only learns of changes
	 * through this button.
	 */
	private void onSaveIgnores(ArrayList<String> ignoredDevices,
	                           DialogInterface dialog,
	                           int which) {
		sendIgnores(ignoredDevices);
		dialog.cancel();
	}

	/**
	 * Joins the entries with commas in list order, for example ["046d/c31c","1234/abcd"] gives
	 * "046d/c31c,1234/abcd"; an empty list sends an empty string.
	 */
	private void sendIgnores(ArrayList<String> ignoredDevices) {
		StringBuilder ignoredDevicesArg = new StringBuilder();
		for (String device : ignoredDevices) {
			if (!ignoredDevicesArg.toString().isEmpty()) {
				ignoredDevicesArg.append(",");
			}
			ignoredDevicesArg.append(device);
		}
		sendCommandWithObj(DaemonService.MessageType.SET_IGNORES,
				ignoredDevicesArg.toString());
	}

	/**
	 * Walks from the last position down so that removing a row does not shift the positions still
	 * to be checked. For example, with rows a, b, c and positions 0 and 2 checked, c goes first
	 * and then a, which leaves b. A toast asks for a selection when nothing was checked.
	 */
	private void removeCheckedIgnores(ListView listView,
	                                  ArrayAdapter<String> adapter,
	                                  View view) {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		boolean deletedItem = false;
		for (int position = adapter.getCount() - 1; position >= 0; position--) {
			if (checked.get(position)) {
				adapter.remove(adapter.getItem(position));
				deletedItem = true;
			}
		}
		if (deletedItem) {
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(getApplicationContext(), "请选择要移除的设备", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The daemon's reply is split on commas unless it is null or the placeholder string checked
	 * below, both of which give an empty list. The buttons are rebound after show as in
	 * showIgnoresDialog.
	 */
	private void showReverseClientsDialog(Message msg) {
		final String reverseClientsString = (String) msg.obj;
		final ArrayList<String> reverseClients = new ArrayList<>();
		if (reverseClientsString != null && !reverseClientsString.equals("无")) {
			StringTokenizer tokenizer = new StringTokenizer(reverseClientsString, ",");
			while (tokenizer.hasMoreElements()) {
				reverseClients.add((String) tokenizer.nextElement());
			}
		}

		final ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_multiple_choice,
				reverseClients);
		listView.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(listView)
				.setTitle(R.string.menu_reverse_clients)
				.setNeutralButton(R.string.ok,
						(dialog, which) -> onSaveReverseClients(reverseClients,
								dialog,
								which)
				)
				.setNegativeButton(R.string.cancel, (dialog, which) -> {
				})
				.setPositiveButton(R.string.delete, (dialog, which) -> {
				});
		AlertDialog reverseClientsDialog = builder.create();
		reverseClientsDialog.show();
		reverseClientsDialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(view -> removeCheckedReverseClients(listView,
						adapter,
						view));
		reverseClientsDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
				.setOnClickListener(view -> {
					AlertDialog.Builder addDialog = new AlertDialog.Builder(this);
					addDialog.setTitle("请输入客户端主机名或 IP 地址");

					final EditText input = new EditText(this);
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					addDialog.setView(input);

					addDialog.setPositiveButton("确定",
									(dialog, which) -> {
										if (input.getText().toString().isEmpty()) {
											return;
										}
										String newEntry = input.getText().toString();
										if (!newEntry.contains(":")) {
											newEntry += ":7573";
										}
										reverseClients.add(newEntry);
										adapter.notifyDataSetChanged();
									});
					addDialog.setNegativeButton("取消", (dialog, which) -> dialog.cancel());

					addDialog.show();
				});
	}

	/**
	 * Sends the edited client list and closes the dialog; edits are only sent from here.
	 */
	private void onSaveReverseClients(ArrayList<String> reverseClients,
	                                  DialogInterface dialog,
	                                  int which) {
		sendReverseClients(reverseClients);
		dialog.cancel();
	}

	/**
	 * Joins the clients with commas and appends ":7573" to any entry without a colon, so entries
	 * never go out without a port.
	 */
	private void sendReverseClients(ArrayList<String> clients) {
		StringBuilder clientsArg = new StringBuilder();
		for (String client : clients) {
			if (!clientsArg.toString().isEmpty()) {
				clientsArg.append(",");
			}
			if (!client.contains(":")) {
				clientsArg.append(client);
				clientsArg.append(":7573");
				continue;
			}
			clientsArg.append(client);
		}
		sendCommandWithObj(DaemonService.MessageType.SET_REVERSE_CLIENTS, clientsArg.toString());
	}

	/**
	 * Same reverse-order removal as removeCheckedIgnores, so the positions still to be checked
	 * stay valid.
	 */
	private void removeCheckedReverseClients(ListView listView,
	                                         ArrayAdapter<String> adapter,
	                                         View view) {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		boolean deletedItem = false;
		for (int position = adapter.getCount() - 1; position >= 0; position--) {
			if (checked.get(position)) {
				adapter.remove(adapter.getItem(position));
				deletedItem = true;
			}
		}
		if (deletedItem) {
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(getApplicationContext(), "请选择要移除的反向客户端", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the "key" string from the message bundle and sets the license status line: an empty
	 * string maps to not licensed, TRIAL_EXPIRED and REVOKED to their own texts, and any other
	 * value to licensed. A missing key leaves the view unchanged.
	 */
	private void showLicenseStatus(Message msg) {
		final String status = msg.getData().getString("key");
		if (status == null) {
			return;
		}
		String textValue;
		switch (status) {
			case "":
				textValue = getString(R.string.status_not_licensed);
				break;
			case "TRIAL_EXPIRED":
				textValue = getString(R.string.status_trial_expired);
				break;
			case "REVOKED":
				textValue = getString(R.string.status_revoked);
				break;
			default:
				textValue = getString(R.string.status_licensed);
				break;
		}
		TextView textView = findViewById(R.id.license_status);
		textView.setText(textValue);
	}

	/**
	 * With serial S and licenseQuery "3,0" the text becomes "Android Hub,s/n=S,unlimited devices",
	 * and with "3,5" it becomes "Android Hub,s/n=S,5 device". The text is then URL-encoded with
	 * the charset named in the httpencoding resource, so spaces become '+' and commas %2C. An
	 * unknown serial or a query with fewer than two fields returns an empty string.
	 */
	private String buildLicenseQuery(String licenseQuery) {
		StringBuilder apiQuery = new StringBuilder();
		String serialString = DaemonService.computeSerial(
				getApplicationContext(), getApplicationInfo());
		if (!serialString.equals("unknown")) {
			StringTokenizer tokenizer = new StringTokenizer(licenseQuery, ",");
			String filteredLicenseQueryVersion;
			String licenseQueryDeviceLimitString;
			if (tokenizer.hasMoreTokens()) {
				filteredLicenseQueryVersion = (String) tokenizer.nextToken();
			} else {
				return apiQuery.toString();
			}
			if (tokenizer.hasMoreTokens()) {
				licenseQueryDeviceLimitString = tokenizer.nextToken();
			} else {
				return apiQuery.toString();
			}
			apiQuery.append("Android Hub,");
			apiQuery.append("s/n=").append(serialString).append(",");
			if (Integer.parseInt(licenseQueryDeviceLimitString) == 0) {
				apiQuery.append("unlimited devices");
			} else {
				apiQuery.append(licenseQueryDeviceLimitString).append(" device");
			}
		}
		String enc;
		try {
			enc = URLEncoder.encode(apiQuery.toString(), getString(R.string.httpencoding));
		} catch (UnsupportedEncodingException e) {
			enc = "";
		}
		return enc;
	}

	/**
	 * Only starts the billing connection; the permission request itself happens once, in onCreate.
	 */
	private void requestPermissionsAfterLicense() {
		connectBilling();
	}

	/**
	 * From API 23 it asks for microphone and camera with request code 0, and
	 * onRequestPermissionsResult then binds the daemon. Below 23 it only marks permissions ready,
	 * and the onResume that follows onCreate does the binding.
	 */
	private void requestPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] perms = {
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.CAMERA
			};
			ActivityCompat.requestPermissions(this,
					perms,
					0);
		} else {
			permissionsReady = true;
		}
	}

	/**
	 * Runs "logcat -d", which dumps the current log buffer and exits, and reads its output to the
	 * end on the main thread before the dialog is shown. A failure to run it is logged and leaves
	 * the text empty. The copy button is attached only when a clipboard service exists and copies
	 * whatever the text view holds.
	 */
	private void showLogDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		View layout = View.inflate(this, R.layout.actvity_log_popup, null);
		dialogBuilder.setView(layout);
		TextView tv = layout.findViewById(R.id.logTextContent);
		// Run logcat command
		StringBuilder log = new StringBuilder();
		try {
			ArrayList<String> command = new ArrayList<>();
			command.add("logcat");
			command.add("-d");
			Process process = Runtime.getRuntime().exec(command.toArray(new String[0]));
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line).append("\n");
			}
			bufferedReader.close();
		} catch (IOException e) {
			Log.e("vhusbd", "Listing log failed", e);
		}
		tv.setText(log);
		tv.setMovementMethod(new ScrollingMovementMethod());
		tv.setScrollbarFadingEnabled(false);
		layout.postInvalidate();
		AlertDialog alertDialog = dialogBuilder.create();
		layout.findViewById(R.id.close_log_button).setOnClickListener(v -> alertDialog.dismiss());

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null) {
			Log.e("usbshare-gui", "Your Android device has no clipboard!");
		} else {
			layout.findViewById(R.id.copy_log_button)
					 .setOnClickListener(v -> {
						 ClipData clip = ClipData.newPlainText("vhusbd_log",
								 ((TextView) layout.findViewById(R.id.logTextContent)).getText());
						 clipboard.setPrimaryClip(clip);
					 });
		}

		alertDialog.show();
	}

	/**
	 * SHUTDOWN is sent first while the messenger is still usable, then the client unregisters and
	 * unbinds, and then the activity finishes.
	 */
	private void shutdownAndFinish() {
		sendCommand(DaemonService.MessageType.SHUTDOWN);
		unbindDaemon();
		finish();
	}

	/**
	 * While the server is running, exit is split in two: the process is stopped and exitRequested
	 * is set, and handleDaemonState finishes once STOPPED arrives. In any other state, including
	 * before the first state reply, the app shuts down at once.
	 */
	private void stopServer() {
		TextView textView = findViewById(R.id.daemonStatus);
		textView.setText(R.string.daemon_status_stopping);
		if (isDaemonState(DaemonService.ServerState.STARTED)) {
			exitRequested = true;
			sendCommand(DaemonService.MessageType.STOP_SERVER_PROCESS);
		} else {
			shutdownAndFinish();
		}
	}

	/**
	 * The title carries versionName and the long version code, falling back to the bare app name.
	 * The movement method is set after show because the message view exists only once the dialog
	 * is shown.
	 */
	private void showAboutDialog() {
		AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
		String title;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName = pInfo.versionName;
			long versionCode = PackageInfoCompat.getLongVersionCode(pInfo);
			title = getString(R.string.app_name) +
					" v" + versionName + " (Build: " + versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			title = getString(R.string.app_name);
		}
		SpannableString ss = new SpannableString(getString(R.string.info_text));
		Linkify.addLinks(ss, Linkify.WEB_URLS);
		aboutDialog.setMessage(ss).setTitle(title);
		Dialog dialog = aboutDialog.create();
		dialog.show();
		final TextView message = dialog.findViewById(android.R.id.message);
		message.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Any exception from starting the viewer, such as no app able to handle the link, falls back
	 * to a local help dialog.
	 */
	private void openFaq() {
		final String url = "https://www.usbshare.example/android_server_faq";
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
			helpDialog.setMessage(getString(R.string.help_dialog_msg))
					.setTitle("Help");
			helpDialog.create().show();
		}
	}

	/**
	 * arg1 = 1 marks this request; handleLicense opens the dialog only for replies that carry arg1
	 * == 1.
	 */
	private void requestLicense() {
		sendCommandWithArg(DaemonService.MessageType.GET_LICENSE, 1);
	}

	/**
	 * The new span keeps the old span's range and flags. An href of "copy" copies easyFindAddress
	 * as it stands at click time, not when the text was built; any other href opens the EasyFind
	 * page in a browser, and a SecurityException is shown as a toast.
	 */
	private void replaceUrlSpan(SpannableStringBuilder ssb, URLSpan span) {
		int start = ssb.getSpanStart(span);
		int end = ssb.getSpanEnd(span);
		int flags = ssb.getSpanFlags(span);
		ClickableSpan newSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (span.getURL().equals("copy")) {
					ClipboardManager clipboard =
							(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard == null) {
						Log.e("usbshare-gui", "Your Android device has no clipboard!");
					} else {
						ClipData clip = ClipData.newPlainText("easyFindAddress", easyFindAddress);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(getApplicationContext(),
								"已将 EasyFind 地址复制到剪贴板",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.usbshare.example/easyfind"));

					try {
						startActivity(browserIntent);
					} catch (SecurityException e) {
						Toast.makeText(getApplicationContext(),
								"打开 https://www.usbshare.example/easyfind 失败",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		ssb.setSpan(newSpan, start, end, flags);
		ssb.removeSpan(span);
	}

	/**
	 * arg1 holds the ServerState ordinal and the optional "message" bundle entry holds text to
	 * toast. In STOPPED, with no message, the notification with id 1 is cancelled; then the
	 * pending actions run in priority order: exit, then SSL restart with a certificate, then SSL
	 * disable, so only one of them runs per STOPPED reply. Other states only update the status
	 * text or show the message.
	 */
	private void handleDaemonState(Message msg) {
		TextView textView = findViewById(R.id.daemonStatus);
		final String message = msg.getData().getString("message");
		setDaemonState(DaemonService.ServerState.values()[msg.arg1]);
		if (isDaemonState(DaemonService.ServerState.STARTED)) {
			if (message != null) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			textView.setText(Html.fromHtml(getString(R.string.daemon_status_running)));
		} else if (isDaemonState(DaemonService.ServerState.STOPPED)) {
			if (message == null) {
				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager == null) {
					Log.e("usbshare-gui", "Your Android device has no Notification service!");
				} else {
					notificationManager.cancel(1);
				}
			} else {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			if (exitRequested) {
				shutdownAndFinish();
			} else if (sslRestartPending) {
				updateSslConfig(false);
			} else if (sslDisablePending) {
				updateSslConfig(true);
			}
			textView.setText(R.string.daemon_status_stopped);
		} else if (isDaemonState(DaemonService.ServerState.ERROR)) {
			textView.setText(R.string.daemon_status_error);
		} else {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The daemon is told first, then a BillingClient is created once and connected. Products are
	 * queried only after setup reports OK; later calls reuse the client and query directly.
	 */
	private void connectBilling() {
		sendCommand(DaemonService.MessageType.CONNECT_TO_PLAY_BILLING);
		if (billingClient == null) {
			billingClient = BillingClient.newBuilder(this)
					.setListener(purchasesListener)
					.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
					.build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						queryProducts();
					}
				}

				@Override
				public void onBillingServiceDisconnected() {
				}
			});
		} else {
			queryProducts();
		}
	}

	/**
	 * easyFindEnabled is the menu check before the click, so a checked item sends DISABLE and an
	 * unchecked one ENABLE. Enabling also shows the address and status views; disabling leaves
	 * them visible.
	 */
	private void toggleEasyFind(boolean easyFindEnabled) {
		if (easyFindEnabled) {
			sendCommand(DaemonService.MessageType.DISABLE_EASYFIND);
		} else {
			sendCommand(DaemonService.MessageType.ENABLE_EASYFIND);
		}

		if (!easyFindEnabled) {
			findViewById(R.id.easyFindAddress).setVisibility(View.VISIBLE);
			findViewById(R.id.easyFindButton).setVisibility(View.VISIBLE);
		}
	}

	private void handleLicense(Message msg) {
		if (msg.arg1 == 1) {
			showLicenseDialog((String) msg.obj);
		}
	}

	/**
	 * Expects "status,purchased", for example "1,1", which gives status 1 and purchased true and
	 * shows the views. A reply without a comma leaves both fields as they were. Each status reply
	 * asks for the address, and the address reply schedules the next status request, which keeps
	 * polling going.
	 */
	private void handleEasyFindStatus(Message msg) {
		String statusString = (String) msg.obj;
		if (statusString != null && statusString.contains(",")) {
			StringTokenizer parser = new StringTokenizer(statusString, ",");
			String status = (String) parser.nextElement();
			// The assignment stores the purchased flag for handleEasyFindAddress and also decides
			// whether the views are shown.
			if (easyFindPurchased = ((String) parser.nextElement()).equals("1")) {
				findViewById(R.id.easyFindAddress).setVisibility(View.VISIBLE);
				findViewById(R.id.easyFindButton).setVisibility(View.VISIBLE);
			}
			easyFindStatus = Integer.parseInt(status);
		}
		sendCommand(DaemonService.MessageType.GET_EASYFIND_ADDRESS);
	}

	/**
	 * Shows the address with two in-app links and picks the status text: status 1 shows active or
	 * the purchase link depending on the purchased flag, status 2 shows a purchase link that
	 * carries the address, and any other status shows inactive or the purchase link. It then
	 * starts a background wait that ends in refreshEasyFindStatus, and each reply starts its own
	 * thread.
	 */
	private void handleEasyFindAddress(Message msg) {
		easyFindAddress = (String) msg.obj;
		TextView easyFindAddr = findViewById(R.id.easyFindAddress);
		TextView easyFindStatusView = findViewById(R.id.easyFindButton);
		if (easyFindAddress == null || easyFindAddress.isEmpty()) {
			easyFindAddr.setText("");
		} else {
			setLinkedHtml(easyFindAddr, "<a href='easyfind_info'>Easyfind</a> 地址: <a href='copy'>" + easyFindAddress + "</a>");
		}

		if (easyFindStatus == 1) {
			if (easyFindPurchased) {
				easyFindStatusView.setText(R.string.easyfind_active);
			} else {
				easyFindStatusView.setText(R.string.easyfind_purchase_link);
			}
		} else if (easyFindStatus == 2) {
			String link = "https://www.usbshare.example/easyfind_purchase?a=" + easyFindAddress;
			easyFindStatusView.setText(Html.fromHtml("<a href='" + link +
					"'>(当前未订购 EasyFind 服务，无法使用)</a>"));
		} else {
			if (easyFindPurchased) {
				easyFindStatusView.setText(R.string.easyfind_inactive);
			} else {
				easyFindStatusView.setText(R.string.easyfind_purchase_link);
			}
		}

		// Poll the EasyFind status again after about five seconds
		Thread thread = new Thread(() -> {
			// The loop sleeps six times before i drops below zero (5000, 4000, 3000, 2000, 1000,
			// 0, -1000). It breaks earlier when the activity is finishing or exit was requested,
			// and it still posts the refresh, which then sends nothing.
			int i = 5000;
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
				i -= 1000;
				if (i < 0 || isFinishing() || exitRequested) {
					break;
				}
			}
			this.runOnUiThread(this::refreshEasyFindStatus);
		});
		thread.start();
	}

	/**
	 * Runs on the UI thread and checks the stop conditions again, since they may have changed
	 * while the message was queued.
	 */
	private void refreshEasyFindStatus() {
		if (!isFinishing() && !exitRequested) {
			sendCommand(DaemonService.MessageType.GET_EASYFIND_STATUS);
		}
	}

	private final ServiceConnection daemonConnection = new ServiceConnection() {
		// REGISTER_CLIENT carries replyTo so the daemon learns where to send replies; commands
		// sent before this have nowhere to go.
		private boolean registerWithDaemon(IBinder service) {
			daemonMessenger = new Messenger(service);
			Message msg =
					Message.obtain(null, DaemonService.MessageType.REGISTER_CLIENT.ordinal());
			msg.replyTo = clientMessenger;
			try {
				daemonMessenger.send(msg);
				return true;
			} catch (RemoteException e) {
				Toast.makeText(getApplicationContext(),
						"Registering Activity: " + e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
				Log.e("usbshare-gui", "Registering gui activity, perhaps daemon is " +
						"disconnected?, " + e.getLocalizedMessage()
				);
				return false;
			}
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// After registering, the state and EasyFind requests give the first status display and
			// start the status/address polling chain.
			if (registerWithDaemon(service)) {
				// Get initial status
				sendCommand(DaemonService.MessageType.GET_DAEMON_STATE);
				sendCommand(DaemonService.MessageType.GET_EASYFIND_STATUS);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			// Only called when the service is lost unexpectedly; afterwards sendMessage drops
			// commands until the next connection.
			daemonMessenger = null;
		}
	};

	/**
	 * Besides binding, the service is started (as a foreground service on API 26+), so it keeps
	 * running after unbindService in onPause. serviceBound is set whatever bindService returns.
	 */
	private void bindDaemon() {
		bindService(new Intent(this, DaemonService.class), daemonConnection, BIND_ABOVE_CLIENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(this, DaemonService.class));
		} else {
			startService(new Intent(this, DaemonService.class));
		}
		serviceBound = true;
	}

	/**
	 * Unregisters before unbinding so the daemon stops sending replies to this activity.
	 * daemonMessenger keeps its value here; onServiceConnected replaces it on the next bind.
	 */
	private void unbindDaemon() {
		if (serviceBound) {
			if (daemonMessenger != null) {
				Message msg = Message.obtain(null,
						DaemonService.MessageType.UNREGISTER_CLIENT.ordinal());
				msg.replyTo = clientMessenger;
				try {
					daemonMessenger.send(msg);
				} catch (RemoteException e) {
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
					Log.e("usbshare-gui", "Unbinding gui activity, perhaps " +
							"daemon is disconnected?, " + e.getLocalizedMessage()
					);
				}
			}
			unbindService(daemonConnection);
			serviceBound = false;
		}
	}

	/**
	 * Queries one in-app product; the details are passed to onPurchasesUpdated, which starts the
	 * purchase flow for them.
	 */
	private void queryProducts() {
		ArrayList<QueryProductDetailsParams.Product> prodList = new ArrayList<>();
		prodList.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId("com.ixlato.androidserver.3")
				.setProductType("inapp")
				.build()
		);

		QueryProductDetailsParams q = QueryProductDetailsParams.newBuilder()
				.setProductList(prodList)
				.build();

		billingClient.queryProductDetailsAsync(
				q,
				(billingResult, productDetailsList) -> {
					onPurchasesUpdated(billingResult, productDetailsList);
				}
		);
	}

	/**
	 * Launches a billing flow for each product returned; an empty list does nothing. A non-OK
	 * launch code is only logged.
	 */
	private void onPurchasesUpdated(BillingResult billingResult,
	                                List<ProductDetails> productList) {

		for (ProductDetails product: productList) {
			ArrayList<BillingFlowParams.ProductDetailsParams> prodParams = new ArrayList<>();
			prodParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
					.setProductDetails(product)
					.build());
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(prodParams)
					.build();

			int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
			if (responseCode != BillingClient.BillingResponseCode.OK) {
				Log.e("usbshare-gui", "Error " + responseCode + "launching in-app purchase");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gui);

		TextView daemonStatus = findViewById(R.id.daemonStatus);
		// The status text reads stopping until the first GET_DAEMON_STATE_ACK reply replaces it.
		daemonStatus.setText(R.string.daemon_status_stopping);

		enableLinkMovement();

		androidx.appcompat.widget.Toolbar guiToolbar = findViewById(R.id.guiToolbar);
		setSupportActionBar(guiToolbar);

		// Request Android permissions
		requestPermissions();
	}

	/**
	 * Without LinkMovementMethod the HTML links set on these three views would not respond to
	 * taps.
	 */
	private void enableLinkMovement() {
		TextView daemonStatus = findViewById(R.id.daemonStatus);
		daemonStatus.setMovementMethod(LinkMovementMethod.getInstance());
		TextView easyFindAddress = findViewById(R.id.easyFindAddress);
		easyFindAddress.setMovementMethod(LinkMovementMethod.getInstance());
		TextView easyFindStatusLink = findViewById(R.id.easyFindButton);
		easyFindStatusLink.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// All three check marks come from shared preferences and default to unchecked when no
		// value was saved.
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		menu.findItem(R.id.auto_start)
				.setChecked(sharedPref.getBoolean(getString(R.string.auto_start), false));
		menu.findItem(R.id.menu_wifi_lock)
				.setChecked(sharedPref.getBoolean(getString(R.string.wifi_lock), false));
		menu.findItem(R.id.menu_wake_lock)
				.setChecked(sharedPref.getBoolean(getString(R.string.wake_lock), false));
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_easy_find);
		// The check mark shows whether EasyFind is enabled (status 1 or 2), as reported by the last
		// status message, so a pick sends the opposite command.
		item.setChecked(easyFindStatus == 1 || easyFindStatus == 2);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ignore and reverse-client items only request data; their dialogs open when the
		// daemon replies. Checkable items pass their current checked state to the handler and then
		// flip it.
		if (item.getItemId() == R.id.menu_about) {
			showAboutDialog();
			return true;
		} else if (item.getItemId() == R.id.menu_view_log) {
			showLogDialog();
			return true;
		} else if (item.getItemId() == R.id.menu_ignores) {
			sendCommand(DaemonService.MessageType.GET_IGNORES);
			return true;
		} else if (item.getItemId() == R.id.menu_reverse_clients) {
			requestReverseClients();
			return true;
		} else if (item.getItemId() == R.id.menu_license) {
			requestLicense();
			return true;
		} else if (item.getItemId() == R.id.menu_exit) {
			stopServer();
			return true;
		} else if (item.getItemId() == R.id.menu_ssl_config) {
			showSslDialog();
			return true;
		} else if (item.getItemId() == R.id.menu_faq) {
			openFaq();
			return true;
		} else if (item.getItemId() == R.id.auto_start) {
			setAutoStart(item.isChecked());
			item.setChecked(!item.isChecked());
			return true;
		} else if (item.getItemId() == R.id.menu_wifi_lock) {
			setWifiLock(item.isChecked());
			item.setChecked(!item.isChecked());
			return true;
		} else if (item.getItemId() == R.id.menu_wake_lock) {
			setWakeLock(item.isChecked());
			item.setChecked(!item.isChecked());
			return true;
		} else if (item.getItemId() == R.id.menu_easy_find) {
			toggleEasyFind(item.isChecked());
			item.setChecked(!item.isChecked());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// Binds whether or not the permissions were granted.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionsReady = true;
		bindDaemon();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding here and unbinding in onPause limits the client registration to the time the
		// activity is in the foreground.
		if (permissionsReady) {
			bindDaemon();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters and unbinds; the started service keeps running.
		if (permissionsReady) {
			unbindDaemon();
		}
	}

	/**
	 * The reply arrives as REVERSE_CLIENTS and opens showReverseClientsDialog.
	 */
	private void requestReverseClients() {
		sendCommand(DaemonService.MessageType.GET_REVERSE_CLIENTS);
	}
}
