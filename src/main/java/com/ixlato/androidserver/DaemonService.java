/*
 * Runs a foreground Android service that launches a native USB-sharing server executable, tracks
 * whether it is running, and hands each permitted USB device to it by passing the opened device's
 * file descriptor over an abstract local socket. Bound UI clients talk to it only through
 * Messenger messages, which IncomingHandler dispatches one at a time on the main looper, while
 * startup, stopping and device forwarding run on freshly started threads. Startup first probes TCP
 * port 7575, launches the process only if nothing answers, and then starts the license query,
 * broadcast receivers, mDNS advertisement, saved locks and the device scan. Licensing posts
 * Base64-wrapped JSON to a remote licensing endpoint and falls back to Play Billing purchase
 * checks; keys reach the server as SET_LICENSE commands and reach clients as LICENSE_CHANGED
 * messages. State shared across threads is the static client list, the state field, serverProcess
 * and openConnections keyed by device name.
 */
package com.ixlato.androidserver;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DaemonService extends Service {
	/**
	 * Static and copy-on-write so background threads can iterate over a snapshot while the
	 * main-thread handler adds or removes clients, without a ConcurrentModificationException.
	 */
	private static final CopyOnWriteArrayList<Messenger> clients = new CopyOnWriteArrayList<>();
	/**
	 * True only while stopServices runs, so the billing disconnect callback does not reconnect a
	 * client that is being torn down.
	 */
	private static boolean stopping = false;
	private RequestQueue requestQueue;
	private Messenger messenger;
	/**
	 * Snapshot of the UsbManager device list from the previous refresh, which refreshUsbDevices
	 * compares against to detect attaches and detaches.
	 */
	private ArrayList<UsbDevice> usbDevices;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Connections whose file descriptors were handed to the server, keyed by
	 * UsbDevice.getDeviceName(); concurrent because worker threads add and remove entries while
	 * the handler reads them.
	 */
	private Map<String, UsbDeviceConnection> openConnections;
	private WifiManager.MulticastLock multicastLock;
	private boolean usbReceiverRegistered = false;
	private boolean permissionReceiverRegistered = false;
	/**
	 * Set when launching or stopping the process goes wrong, attached to the next state
	 * notification as "message", then cleared.
	 */
	private String lastError = null;
	/**
	 * Concatenated "vvvv/pppp" hex vendor/product pairs; handleNewDevice skips any device whose
	 * pair occurs anywhere in this string.
	 */
	private String ignores = "";
	/**
	 * Starts UNKNOWN; probeServerSocket resolves it to STARTED or STOPPED, and startup or stop
	 * handling moves it on from there.
	 */
	private ServerState state = ServerState.UNKNOWN;
	/**
	 * Non-null while the native process launched here is alive; drainServerOutput sets it to null
	 * when the process output ends, which is what stop and startup code poll.
	 */
	private Process serverProcess;
	private final BroadcastReceiver usbPermissionReceiver;
	private final BroadcastReceiver usbReceiver;
	private NsdManager.RegistrationListener mdnsListener;
	private PowerManager.WakeLock wakeLock;
	private BillingClient billingClient;
	/**
	 * Receives the result of queryPurchasesAsync, while purchaseListenerRetry is registered as the
	 * client's purchases-updated listener; both apply the same response-code handling.
	 */
	private final PurchasesResponseListener purchaseListener;
	private final PurchasesUpdatedListener purchaseListenerRetry;

	public DaemonService() {
		this.usbDevices = new ArrayList<>();
		this.openConnections = new ConcurrentHashMap<>();
		this.wifiLock = null;
		this.serverProcess = null;
		this.mdnsListener = null;
		this.wakeLock = null;
		this.billingClient = null;
		this.purchaseListener = this::onPurchaseUpdate;
		this.purchaseListenerRetry = this::onPurchaseUpdateRetry;

		// The handler runs on the main looper, so every client message is handled serially on the
		// main thread.
		this.messenger = new Messenger(new IncomingHandler(Looper.getMainLooper(), this));
		// Receives the result of requestUsbPermission; a granted device is forwarded on a new
		// thread because handleDeviceAttached reads sysfs and writes to the local socket.
		this.usbPermissionReceiver = new BroadcastReceiver() {
			private void handlePermissionGranted(UsbDevice device) {
				DaemonService.this.handleDeviceAttached(device);
			}

			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The "device" and "permission" extras are UsbManager.EXTRA_DEVICE and
				// EXTRA_PERMISSION_GRANTED; a denied request is only logged, so the device stays
				// unforwarded until a later refresh asks again.
				UsbDevice device = intent.getParcelableExtra("device");
				if ("com.ixlato.androidserver.USB_PERMISSION".equals(action)) {
					if (intent.getBooleanExtra("permission", false)) {
						if (device == null) {
							Toast.makeText(DaemonService.this.getApplicationContext(), "Failed to retrieve selected device", Toast.LENGTH_LONG).show();
						} else {
							(new Thread(() -> this.handlePermissionGranted(device))).start();
						}
					}

					else Log.d("usbshare-daemon", "usbPermission received NOT granted");
				}

			}
		};
		// Both attach and detach simply re-run refreshUsbDevices, which diffs the whole device
		// list, so the device carried in the intent is never read.
		this.usbReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
						DaemonService.this.refreshUsbDevices();
					}

					else {
						if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
							DaemonService.this.refreshUsbDevices();
						}

					}
				}
			}
		};
	}

	/**
	 * Builds the identifier passed to the server as -a, advertised over mDNS and sent in every
	 * licensing payload. A MAC address is tried only when the application flags masked with 129
	 * are nonzero; otherwise, or if no MAC is found, the first comma-separated token of the
	 * License= line in config.ini is used, and failing that "an" plus ANDROID_ID.
	 */
	public static String computeSerial(Context context, ApplicationInfo appInfo) {
		int dbg = appInfo.flags & 129;
		String macStr = "";
		if (dbg != 0) {
			try {
				// eth0 is preferred, with wlan0 as the fallback interface.
				NetworkInterface ni = NetworkInterface.getByName("eth0");
				if (ni == null) {
					ni = NetworkInterface.getByName("wlan0");
				}

				if (ni != null) {
					byte[] mac = ni.getHardwareAddress();
					if (mac != null) {
						StringBuilder res1 = new StringBuilder();

						for (byte b : mac) {
							// A Byte formats as unsigned with %02x, so every byte gives exactly
							// two lowercase digits; bytes 0, 26, -86 give "001aaa".
							res1.append(String.format("%02x", b));
						}

						macStr = res1.toString();
					}
				}
			} catch (Exception e) {
			}
		}

		// Reached when the MAC branch was skipped, no interface was found, getHardwareAddress
		// returned null, or an exception was swallowed.
		if (macStr.isEmpty()) {
			String licString = "";

			try {
				FileInputStream input = new FileInputStream(context.getApplicationContext().getFilesDir() + "/config.ini");
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));

				for(String content = reader.readLine(); content != null; content = reader.readLine()) {
					if (content.startsWith("License=")) {
						// Drops the eight-character "License=" prefix; only the first such line
						// counts.
						licString = content.substring(8);
						break;
					}
				}

				reader.close();
				input.close();
			} catch (IOException e) {
			}

			// A missing file or line leaves licString empty, and the literal value "result" is
			// also rejected, both falling through to the ANDROID_ID form.
			if (!licString.isEmpty() && !licString.equals("result")) {
				StringTokenizer licValid = new StringTokenizer(licString, ",");
				// Only the first token is kept: "ABC123,xyz" yields "ABC123".
				macStr = licValid.nextToken();
			} else {
				macStr = "an" + Settings.Secure.getString(context.getContentResolver(), "android_id");
			}
		}

		return macStr;
	}

	/**
	 * Clients reach the service only through Messages sent to this Messenger's binder.
	 */
	public IBinder onBind(Intent intent) {
		return this.messenger.getBinder();
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the actual startup
	 * happens in onCreate, not here.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * Loads the ignore list, creates the notification channel on Android O and later, enters the
	 * foreground before any work, then runs runServerStartup on a new thread because probing opens
	 * a TCP socket and launching sleeps for a second.
	 */
	public void onCreate() {
		this.requestQueue = Volley.newRequestQueue(this);
		// When nothing is saved, the ignore list defaults to one pair in the same "%04x/%04x"
		// form; vendor 1 and product 2 would format as "0001/0002".
		this.ignores = this.getSharedPreferences(this.getString(2131886295), Context.MODE_PRIVATE).getString(this.getString(2131886182), String.format("%04x/%04x", 3034, 33107));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager;
			if ((notificationManager = (NotificationManager)this.getSystemService("notification")) == null) {
				Log.e("usbshare-daemon", "Your Android device doesnt support notifications!");
				Toast.makeText(this.getApplicationContext(), "Your Android device doesnt support notifications!", Toast.LENGTH_LONG).show();
			} else {
				NotificationChannel channel = new NotificationChannel("com.ixlato.androidserver.DaemonService", "UsbShare Server Service", NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableVibration(false);
				// Vibration and sound are turned off so the frequent state updates posted to this
				// channel stay silent.
				channel.setSound(null, null);
				notificationManager.createNotificationChannel(channel);
			}
		}


		// On Android R and later the foreground service types are declared explicitly: special-use
		// on Android 14 and later, plus microphone and camera only when the matching runtime
		// permission is already granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			int flags = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				flags |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
			}
			if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
				flags |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
			}
			if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
				flags |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
			}
			// Notification id 11 is the same id that showStateNotification later reposts, so state
			// updates replace this foreground notification instead of adding new ones.
			ServiceCompat.startForeground(this, 11, buildNotification(this.getString(2131886316)), flags);
		} else {
			this.startForeground(11, buildNotification(this.getString(2131886316)));
		}

		(new Thread(this::runServerStartup)).start();
	}

	/**
	 * terminateServer calls stopServices itself when the process exits in time; the second
	 * unconditional call relies on the registered flags and null checks to skip what has already
	 * been released.
	 */
	public void onDestroy() {
		this.requestQueue.stop();
		this.terminateServer();
		this.stopServices();
	}

	/**
	 * Synchronized so that the onCreate thread and START_SERVER_PROCESS threads cannot both launch
	 * a process; a second caller finds STARTED and does nothing. A server that was already
	 * listening before launch leaves state STARTED without startServices and without a
	 * notification.
	 */
	synchronized void runServerStartup() {
		if (this.state == ServerState.UNKNOWN) {
			this.probeServerSocket();
		}

		if (this.state == ServerState.STOPPED) {
			if (this.startServerProcess()) {
				// The process can already be gone if its output ended during the one-second wait
				// in startServerProcess, so a null process means STOPPED rather than STARTED.
				if (this.serverProcess == null) {
					this.state = ServerState.STOPPED;
				} else {
					this.state = ServerState.STARTED;
					this.startServices();
				}
			} else {
				// ERROR is reached only when ProcessBuilder.start threw; lastError then holds the
				// exception message for the notification below.
				this.state = ServerState.ERROR;
			}

			this.notifyClientsState();
		}

	}

	/**
	 * Runs on a new thread because GET_DAEMON_STATE arrives on the main thread and the probe opens
	 * a TCP socket.
	 */
	private void probeAndNotifyAsync() {
		(new Thread(this::probeAndNotify)).start();
	}

	/**
	 * Reports the current state to every client, probing first only if the state has never been
	 * determined.
	 */
	private void probeAndNotify() {
		if (this.state == ServerState.UNKNOWN) {
			this.probeServerSocket();
		}

		this.notifyClientsState();
	}

	/**
	 * The permission receiver is registered before refreshUsbDevices so that permission requests
	 * made during the scan can be received; stale connections are closed first so re-forwarded
	 * devices start clean.
	 */
	private void startServices() {
		this.queryLicense();
		this.clearOpenConnections();
		this.registerPermissionReceiver();
		this.registerMdns();
		this.restoreSettings();
		this.refreshUsbDevices();
		this.registerUsbReceiver();
	}

	/**
	 * Resets the per-start resources in roughly the reverse order of startServices; the billing
	 * client is ended while stopping is true so its disconnect callback does not restart it.
	 */
	private void stopServices() {
		stopping = true;
		this.releaseBillingClientNow();
		this.releaseWifiLock();
		this.releaseWakeLock();
		this.clearOpenConnections();
		this.unregisterMdnsService();
		this.unregisterUsbReceiver();
		this.unregisterPermissionReceiver();
		this.usbDevices.clear();
		stopping = false;
	}

	/**
	 * Returns false only when launching throws; a true result does not mean the process is still
	 * alive, so callers also check serverProcess.
	 */
	private boolean startServerProcess() {
		boolean ok = true;

		try {
			File configFile = new File(this.getApplicationContext().getFilesDir() + "/config.ini");
			// Creates an empty config.ini if it is missing, so the path passed with -c always
			// exists.
			configFile.createNewFile();
			ProcessBuilder processBuilder = new ProcessBuilder();
			// Launches the bundled native executable from the library directory with the config
			// path, stdout logging, the computed serial and the uname -r output; stderr is merged
			// so one reader sees all output.
			processBuilder.command(this.getApplicationContext().getApplicationInfo().nativeLibraryDir + "/libvhusbdan.so", "-c", this.getApplicationContext().getFilesDir() + "/config.ini", "-r", "stdout", "-a", computeSerial(this.getApplicationContext(), this.getApplicationInfo()), "-e", this.readKernelVersion()).redirectErrorStream(true);
			this.serverProcess = processBuilder.start();
		} catch (IOException e) {
			ok = false;
			this.lastError = e.getMessage();
			if (this.lastError != null) {
				Log.e("usbshare-daemon", this.lastError);
			}
		}

		if (ok) {
			// The output must be drained continuously; the draining thread is also what clears
			// serverProcess when the process exits.
			BufferedReader logInput = new BufferedReader(new InputStreamReader(this.serverProcess.getInputStream()));
			(new Thread(() -> this.drainServerOutput(logInput))).start();
			// Gives the process a second to start listening before startServices and device
			// forwarding try to reach it.
			this.sleepQuietly(1000);
		}

		return ok;
	}

	/**
	 * Re-applies the Wi-Fi and wake lock choices saved by the handler; both preferences default to
	 * false.
	 */
	private void restoreSettings() {
		if (this.getSharedPreferences(this.getString(2131886295), Context.MODE_PRIVATE).getBoolean(this.getString(2131886320), false)) {
			this.acquireWifiLock();
		}

		if (this.getSharedPreferences(this.getString(2131886295), Context.MODE_PRIVATE).getBoolean(this.getString(2131886318), false)) {
			this.acquireWakeLock();
		}

	}

	/**
	 * Closing each connection releases the device file descriptors that were handed to the server.
	 */
	private void clearOpenConnections() {
		for(UsbDeviceConnection uc : this.openConnections.values()) {
			uc.close();
		}

		this.openConnections.clear();
	}

	private void registerUsbReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		this.registerReceiver(this.usbReceiver, filter);
		this.usbReceiverRegistered = true;
	}

	private void unregisterUsbReceiver() {
		if (this.usbReceiverRegistered) {
			this.unregisterReceiver(this.usbReceiver);
			this.usbReceiverRegistered = false;
		}

	}

	/**
	 * Registered through ContextCompat with an explicit export flag, which recent Android versions
	 * require for receivers registered at runtime.
	 */
	private void registerPermissionReceiver() {
		IntentFilter permissionFilter = new IntentFilter("com.ixlato.androidserver.USB_PERMISSION");
		ContextCompat.registerReceiver(this, this.usbPermissionReceiver, permissionFilter, ContextCompat.RECEIVER_EXPORTED);
		this.permissionReceiverRegistered = true;
	}

	private void unregisterPermissionReceiver() {
		if (this.permissionReceiverRegistered) {
			this.unregisterReceiver(this.usbPermissionReceiver);
			this.permissionReceiverRegistered = false;
		}

	}

	/**
	 * Holds a multicast lock while advertising the server over DNS-SD. When config.ini has an
	 * sslCert= line the service is named "UsbShare USB Sharing (SSL)", typed "_ssl_vhusb._tcp" and
	 * put on port 7574; otherwise it has no suffix, type "_vhusb._tcp" and port 7575.
	 */
	private void registerMdns() {
		WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService("wifi");
		if (wifiManager != null) {
			this.multicastLock = wifiManager.createMulticastLock("multicastLock");
			this.multicastLock.acquire();
		}

		boolean ssl = this.hasSslCert();
		// A fresh listener is made for every registration, because NsdManager rejects a listener
		// that is still registered.
		this.createRegistrationListener();
		NsdServiceInfo serviceInfo = new NsdServiceInfo();
		serviceInfo.setServiceName("UsbShare USB Sharing" + (ssl ? " (SSL)" : ""));
		serviceInfo.setServiceType((ssl ? "_ssl" : "") + "_vhusb._tcp");
		// The serial is published as a TXT attribute key with no value.
		serviceInfo.setAttribute(computeSerial(this.getApplicationContext(), this.getApplicationInfo()), (String) null);
		serviceInfo.setPort(ssl ? 7574 : 7575);
		NsdManager nsdManager = (NsdManager)this.getApplicationContext().getSystemService("servicediscovery");
		if (nsdManager == null) {
			Log.e("usbshare-daemon", "Your Android device doesnt support mDNS, you cant auto-find this server!");
			Toast.makeText(this.getApplicationContext(), "Your Android device doesnt support mDNS, you cant auto-find this server!", Toast.LENGTH_LONG).show();
		} else {
			nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, this.mdnsListener);
		}

	}

	/**
	 * Releases the multicast lock and unregisters the mDNS service; the mdnsListener field keeps
	 * its value, so a repeat call reaches unregisterService again.
	 */
	private void unregisterMdnsService() {
		if (this.multicastLock != null) {
			this.multicastLock.release();
			this.multicastLock = null;
		}

		if (this.mdnsListener != null) {
			NsdManager nsdManager = (NsdManager)this.getApplicationContext().getSystemService("servicediscovery");
			if (nsdManager != null) {
				try {
					// NsdManager throws IllegalArgumentException for a listener it does not know,
					// such as after a failed registration or a repeat call, so that case is
					// ignored.
					nsdManager.unregisterService(this.mdnsListener);
				} catch (IllegalArgumentException e) {
				}
			}
		}

	}

	/**
	 * True as soon as any config.ini line starts with "sslCert="; a missing or unreadable file
	 * gives false.
	 */
	private boolean hasSslCert() {
		boolean ssl = false;

		try {
			FileInputStream input = new FileInputStream(this.getApplicationContext().getFilesDir() + "/config.ini");
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));

			for(String content = reader.readLine(); content != null; content = reader.readLine()) {
				if (content.startsWith("sslCert=")) {
					ssl = true;
					break;
				}
			}

			reader.close();
			input.close();
		} catch (IOException e) {
		}

		return ssl;
	}

	/**
	 * Registered clients receive state, device and license broadcasts through their replyTo
	 * Messenger until they unregister.
	 */
	private void addClient(Message msg) {
		clients.add(msg.replyTo);
	}

	private void removeClient(Message msg) {
		clients.remove(msg.replyTo);
	}

	/**
	 * The in-memory list changes at once, so devices handled afterwards see it; apply persists
	 * asynchronously, and devices already forwarded are not affected.
	 */
	private void saveIgnores(String ignoreList) {
		this.ignores = ignoreList;
		SharedPreferences.Editor settings = this.getSharedPreferences(this.getString(2131886295), Context.MODE_PRIVATE).edit();
		settings.putString(this.getString(2131886182), this.ignores);
		settings.apply();
	}

	private void saveWifiLockPreference(boolean on) {
		SharedPreferences.Editor settings = this.getSharedPreferences(this.getString(2131886295), Context.MODE_PRIVATE).edit();
		settings.putBoolean(this.getString(2131886320), on);
		settings.apply();
	}

	/**
	 * The field is cleared even when the lock was not held, so the next acquire creates a new
	 * lock.
	 */
	private void releaseWifiLock() {
		if (this.wifiLock != null && this.wifiLock.isHeld()) {
			this.wifiLock.release();
		}

		this.wifiLock = null;
	}

	/**
	 * Creates a high-performance Wi-Fi lock on first use; the isHeld check matters because Wi-Fi
	 * locks are reference counted by default, so a second acquire would need a second release.
	 */
	private void acquireWifiLock() {
		if (this.wifiLock == null) {
			WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService("wifi");
			if (wifiManager != null) {
				this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, this.getString(2131886319));
			}
		}

		if (this.wifiLock != null && !this.wifiLock.isHeld()) {
			this.wifiLock.acquire();
		}

	}

	private void saveWakeLockPreference(boolean on) {
		SharedPreferences.Editor settings = this.getSharedPreferences(this.getString(2131886295), Context.MODE_PRIVATE).edit();
		settings.putBoolean(this.getString(2131886318), on);
		settings.apply();
	}

	private void releaseWakeLock() {
		if (this.wakeLock != null && this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}

		this.wakeLock = null;
	}

	/**
	 * Same pattern as acquireWifiLock with a partial wake lock, which keeps the CPU running while
	 * the screen is off.
	 */
	private void acquireWakeLock() {
		if (this.wakeLock == null) {
			PowerManager powerManager = (PowerManager)this.getSystemService("power");
			if (powerManager == null) {
				Log.e("usbshare-daemon", "Your Android device doesnt have a PowerManager!");
				Toast.makeText(this.getApplicationContext(), "Your Android device doesnt have a PowerManager!", Toast.LENGTH_LONG).show();
			} else {
				this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getString(2131886317));
			}
		}

		if (this.wakeLock != null && !this.wakeLock.isHeld()) {
			this.wakeLock.acquire();
		}

	}

	/**
	 * An interrupt ends the sleep early and is swallowed, so callers simply continue.
	 */
	private void sleepQuietly(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Diffs the current UsbManager device list against the previous snapshot. With old {A, B} and
	 * current {B, C}, A is removed on its own thread, C goes to handleNewDevice, and the snapshot
	 * becomes {B, C}.
	 */
	private void refreshUsbDevices() {
		UsbManager usbManager = (UsbManager)this.getSystemService("usb");
		if (usbManager == null) {
			Log.e("usbshare-daemon", "No USB Service! Does your Android device support USB Host?");
			Toast.makeText(this.getApplicationContext(), "No USB Service! Does your Android device support USB Host?", Toast.LENGTH_LONG).show();
		} else {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			Iterator<UsbDevice> iterator = this.usbDevices.iterator();

			while(iterator.hasNext()) {
				UsbDevice oldDevice = iterator.next();
				// Removal runs on a new thread because removeDevice pauses 500 ms and talks to the
				// local socket.
				if (!deviceList.containsValue(oldDevice)) {
					(new Thread(() -> this.removeDevice(oldDevice))).start();
				}
			}

			for (UsbDevice newDevice : deviceList.values()) {
				if (!this.usbDevices.contains(newDevice)) {
					this.handleNewDevice(newDevice);
				}
			}

			// The snapshot is replaced only after the diff, so both loops compare against the
			// previous refresh.
			this.usbDevices.clear();
			this.usbDevices.addAll(deviceList.values());
		}

	}

	/**
	 * Parses the first two dot-separated numbers of os.version: "4.14.117-perf" gives 4 and 14, so
	 * true; "4.9.0" gives false; "5.4" gives true; a value with only one number gives false.
	 */
	private boolean isKernelAtLeast413() {
		String os = System.getProperty("os.version");
		StringTokenizer tokenizer = new StringTokenizer(os, ".");
		if (tokenizer.hasMoreTokens()) {
			int base = Integer.parseInt(tokenizer.nextToken());
			if (tokenizer.hasMoreTokens()) {
				int subversion = Integer.parseInt(tokenizer.nextToken());
				return base > 4 || base == 4 && subversion >= 13;
			}
		}

		return false;
	}

	/**
	 * Finds the device's sysfs entry by scanning names B-P and B-P.S for bus 1–3, port 1–4 and
	 * sub-port 1–4 (sub 0 means no sub-port), and returns the first line of that entry's speed
	 * file, or "" when no entry matches.
	 */
	private String readUsbSpeed(UsbDevice device) {
		String usbLoc = device.getDeviceName();
		boolean found = false;
		// For a device name such as /dev/bus/usb/001/002 this keeps "usb/001/002", the fragment
		// searched for in each uevent file.
		String usbBase = usbLoc.substring(usbLoc.indexOf("usb"));
		String speedStr = "";

		// Scan sysfs bus-port(.sub) entries for the device and read its speed
		search:for(int bus = 1; bus < 4; ++bus) {
			for(int port = 1; port < 5; ++port) {
				for(int sub = 0; sub < 5; ++sub) {
					try {
						// Missing sysfs entries throw FileNotFoundException, which the catch below
						// swallows so the scan continues with the next candidate.
						BufferedReader reader = new BufferedReader(new FileReader("/sys/bus/usb/devices/" + bus + "-" + port + (sub == 0 ? "" : "." + sub) + "/uevent"));

						for(String line = reader.readLine(); line != null; line = reader.readLine()) {
							if (line.contains(usbBase)) {
								BufferedReader speedReader = new BufferedReader(new FileReader("/sys/bus/usb/devices/" + bus + "-" + port + (sub == 0 ? "" : "." + sub) + "/speed"));
								speedStr = speedReader.readLine();
								speedReader.close();
								found = true;
								break;
							}
						}

						reader.close();
					} catch (Exception e) {
					}

					if (found) {
						break;
					}
				}

				if (found) {
					break search;
				}
			}

			if (found) {
				break search;
			}
		}

		return speedStr;
	}

	/**
	 * Does nothing unless this service's process is running. On kernels 4.13 and later the speed
	 * is sent as "0"; otherwise it comes from sysfs, then from the fixed vendor/product and name
	 * rules below, and an empty result is left for addUsbDevice to guess from the descriptors.
	 */
	void handleDeviceAttached(UsbDevice device) {
		if (this.serverProcess != null) {
			String speedStr;
			if (this.isKernelAtLeast413()) {
				speedStr = "0";
			} else {
				speedStr = this.readUsbSpeed(device);
				if (speedStr.isEmpty()) {
					// Vendor 1118 with product 766 or 742 is reported as "480"; any other device
					// moves on to the name and vendor rules.
					if (device.getVendorId() != 1118 || device.getProductId() != 766 && device.getProductId() != 742) {
						String deviceName = device.getProductName();
						if (deviceName == null) {
							deviceName = "";
						}

						deviceName = deviceName.toLowerCase();
						// Reports "12" for vendor 1133 when the lowercased product name contains
						// wheel, headset or receiver, for vendors 1103, 1130, 2190 and 2578, and
						// for any name containing bcm, bluetooth or xbox; for example, a product
						// named "Generic Bluetooth Radio" gives "12".
						if ((device.getVendorId() != 1133 || !deviceName.contains("wheel") && !deviceName.contains("headset") && !deviceName.contains("receiver")) && device.getVendorId() != 1103 && device.getVendorId() != 1130 && device.getVendorId() != 2190 && !deviceName.contains("bcm") && !deviceName.contains("bluetooth") && !deviceName.contains("xbox") && device.getVendorId() != 2578) {
							speedStr = "";
						} else {
							speedStr = "12";
						}
					} else {
						speedStr = "480";
					}
				}
			}

			this.addUsbDevice(device, speedStr);
		}

	}

	private void handleDeviceAttachedAsync(UsbDevice device) {
		this.handleDeviceAttached(device);
	}

	/**
	 * Acts only for devices whose connection was forwarded. It sends "REMOVE_DEVICE,<deviceId>",
	 * pauses 500 ms, then closes and forgets the connection and broadcasts REMOVED; if the write
	 * throws, the connection stays in openConnections.
	 */
	private void removeDevice(UsbDevice device) {
		if (this.serverProcess != null) {
			if (this.openConnections.containsKey(device.getDeviceName())) {
				LocalSocket serverSocket;
				if ((serverSocket = this.openLocalSocket()) != null) {
					try {
						String sentData = "REMOVE_DEVICE," + device.getDeviceId();
						OutputStream os = serverSocket.getOutputStream();
						byte[] buffer = sentData.getBytes(Charset.forName(this.getString(2131886088)));
						os.write(buffer);
						os.flush();
						serverSocket.close();

						this.sleepQuietly(500);
						this.openConnections.remove(device.getDeviceName()).close();
						this.broadcastDeviceEvent("REMOVED", device);
					} catch (IOException e) {
						Log.e("usbshare-daemon", "Writing remove device to local, exception: " + e.getLocalizedMessage());
					}

					this.closeQuietly(serverSocket);
				}
			}

		}
	}

	/**
	 * Skips devices on the ignore list; vendor 0x1234 with product 0xab is checked as "1234/00ab".
	 * A device that already has permission is forwarded on a new thread; otherwise a permission
	 * request is made and usbPermissionReceiver forwards it once the permission is granted.
	 */
	private void handleNewDevice(UsbDevice device) {
		if (!this.ignores.contains(String.format("%04x/%04x", device.getVendorId(), device.getProductId()))) {
			UsbManager usbManager = (UsbManager)this.getSystemService("usb");
			if (usbManager == null) {
				Log.e("usbshare-daemon", "No USB Service! Does your Android device support USB Host?");
				Toast.makeText(this.getApplicationContext(), "No USB Service! Does your Android device support USB Host?", Toast.LENGTH_LONG).show();
			} else {
				if (usbManager.hasPermission(device)) {
					(new Thread(() -> this.handleDeviceAttachedAsync(device))).start();
				} else {
					this.requestUsbPermission(device);
				}

			}
		}
	}

	/**
	 * Refreshes the notification, then sends GET_DAEMON_STATE_ACK with the state's ordinal as arg1
	 * to every client. lastError rides along in the "message" bundle entry and is cleared
	 * afterwards, so each error is reported once.
	 */
	private void notifyClientsState() {
		this.showStateNotification();
		Iterator<Messenger> iterator = clients.iterator();

		while(iterator.hasNext()) {
			Messenger messenger = iterator.next();
			Message newMsg = Message.obtain(null, MessageType.GET_DAEMON_STATE_ACK.ordinal(), this.state.ordinal(), 0);
			if (this.lastError != null) {
				Bundle data = new Bundle();
				data.putString("message", this.lastError);
				newMsg.setData(data);
			}

			try {
				messenger.send(newMsg);
			} catch (RemoteException e) {
			}
		}

		this.lastError = null;
	}

	/**
	 * Sends DEVICE_EVENT with the event name ("ADDED" or "REMOVED") and the device's id, vendor,
	 * product and name strings to every registered client.
	 */
	private void broadcastDeviceEvent(String eventType, UsbDevice device) {
		Iterator<Messenger> iterator = clients.iterator();

		while(iterator.hasNext()) {
			Messenger messenger = iterator.next();
			Message newMsg = Message.obtain(null, MessageType.DEVICE_EVENT.ordinal(), 0, 0);
			Bundle data = new Bundle();
			data.putString("event", eventType);
			data.putInt("address", device.getDeviceId());
			data.putInt("vendorId", device.getVendorId());
			data.putInt("productId", device.getProductId());
			data.putString("manufacturer", device.getManufacturerName());
			data.putString("product", device.getProductName());
			newMsg.setData(data);

			try {
				messenger.send(newMsg);
			} catch (RemoteException e) {
			}
		}

		this.lastError = null;
	}

	private void showStateNotification() {
		NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
		if (notificationManager == null) {
			Log.e("usbshare-daemon", "Your Android device doesnt have a Notification Service!");
			Toast.makeText(this.getApplicationContext(), "Your Android device doesnt have a Notification Service!", Toast.LENGTH_LONG).show();
		} else {
			// Each state reposts notification 11 with its own text; a SecurityException from
			// notify is logged, and the state is still sent to clients by the caller.
			switch (this.state) {
			case STOPPED:
				try {
					notificationManager.notify(11, this.buildNotification(this.getString(2131886087)));
				} catch (SecurityException e) {
					Log.e("usbshare-daemon", "SecurityException notifying \"The USB Server is stopped\" " + e.getMessage());
				}
				break;
			case STARTED:
				try {
					notificationManager.notify(11, this.buildNotification(this.getString(2131886085)));
				} catch (SecurityException e) {
					Log.e("usbshare-daemon", "SecurityException notifying \"The USB Server is running\" " + e.getMessage());
				}
				break;
			case ERROR:
				try {
					notificationManager.notify(11, this.buildNotification(this.getString(2131886084)));
				} catch (SecurityException e) {
					Log.e("usbshare-daemon", "SecurityException notifying \"The USB Server has an error \" " + e.getMessage());
				}
				break;
			case UNKNOWN:
				try {
					notificationManager.notify(11, this.buildNotification(this.getString(2131886086)));
				} catch (SecurityException e) {
					Log.e("usbshare-daemon", "SecurityException notifying \"The USB Server state is unknown\" " + e.getMessage());
				}
				break;
			}

		}
	}

	/**
	 * Every server command opens a new connection to the abstract socket, writes one command
	 * string in the charset named by a string resource, and closes it. Arguments follow a comma,
	 * as in "SET_REVERSE_CLIENTS,<list>"; no reply is read for set commands.
	 */
	private void sendReverseClients(String clientList) {
		LocalSocket serverSocket;
		if ((serverSocket = this.openLocalSocket()) != null) {
			try {
				String sentData = "SET_REVERSE_CLIENTS," + clientList;
				OutputStream os = serverSocket.getOutputStream();
				BufferedReader is = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
				byte[] buffer = sentData.getBytes(Charset.forName(this.getString(2131886088)));
				os.write(buffer);
				os.flush();
				is.close();
			} catch (IOException e) {
				Log.e("usbshare-daemon", "Setting reverse, writing local exception: " + e.getLocalizedMessage());
			}

			this.closeQuietly(serverSocket);
		}

	}

	/**
	 * Sends GET_REVERSE_CLIENTS and returns the first reply line. The result is "" when the socket
	 * cannot be opened, and null when the server closes the connection without sending a line; the
	 * other fetch methods below follow the same pattern.
	 */
	private String fetchReverseClients() {
		String clientsList = "";
		LocalSocket serverSocket;
		if ((serverSocket = this.openLocalSocket()) != null) {
			try {
				OutputStream os = serverSocket.getOutputStream();
				BufferedReader is = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
				byte[] buffer = "GET_REVERSE_CLIENTS".getBytes(Charset.forName(this.getString(2131886088)));
				os.write(buffer);
				os.flush();
				clientsList = is.readLine();
				is.close();
			} catch (IOException e) {
				Log.e("usbshare-daemon", "Getting reverse, write/read local exception: " + e.getLocalizedMessage());
			}

			this.closeQuietly(serverSocket);
		}

		return clientsList;
	}

	/**
	 * Returns the server's one-line license description for GET_LICENSE; applyLicenseKey checks it
	 * for the word "unlicensed".
	 */
	private String fetchLicense() {
		String license = "";
		LocalSocket serverSocket;
		if ((serverSocket = this.openLocalSocket()) != null) {
			try {
				OutputStream os = serverSocket.getOutputStream();
				BufferedReader is = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
				byte[] buffer = "GET_LICENSE".getBytes(Charset.forName(this.getString(2131886088)));
				os.write(buffer);
				os.flush();
				license = is.readLine();
				is.close();
			} catch (IOException e) {
				Log.e("usbshare-daemon", "Getting license, write/read local exception: " + e.getLocalizedMessage());
			}

			this.closeQuietly(serverSocket);
		}

		return license;
	}

	private String fetchEasyFindStatus() {
		String easyFindStatus = "";
		LocalSocket serverSocket;
		if ((serverSocket = this.openLocalSocket()) != null) {
			try {
				OutputStream os = serverSocket.getOutputStream();
				BufferedReader is = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
				byte[] buffer = "GET_EASYFIND_STATUS".getBytes(Charset.forName(this.getString(2131886088)));
				os.write(buffer);
				os.flush();
				easyFindStatus = is.readLine();
				is.close();
			} catch (IOException e) {
				Log.e("usbshare-daemon", "Getting EasyFind status, write/read local exception: " + e.getLocalizedMessage());
			}

			this.closeQuietly(serverSocket);
		}

		return easyFindStatus;
	}

	private String fetchEasyFindAddress() {
		String easyFindAddress = "";
		LocalSocket serverSocket;
		if ((serverSocket = this.openLocalSocket()) != null) {
			try {
				OutputStream os = serverSocket.getOutputStream();
				BufferedReader is = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
				byte[] buffer = "GET_EASYFIND_ADDRESS".getBytes(Charset.forName(this.getString(2131886088)));
				os.write(buffer);
				os.flush();
				easyFindAddress = is.readLine();
				is.close();
			} catch (IOException e) {
				Log.e("usbshare-daemon", "Getting easyFindAddress, write/read local exception: " + e.getLocalizedMessage());
			}

			this.closeQuietly(serverSocket);
		}

		return easyFindAddress;
	}

	/**
	 * Sends "SET_LICENSE,<key>" without waiting for a reply; an empty key is sent when the
	 * licensing response reports an expired trial or a revoked license.
	 */
	private void sendLicense(String license) {
		LocalSocket serverSocket;
		if ((serverSocket = this.openLocalSocket()) != null) {
			try {
				String sentData = "SET_LICENSE," + license;
				OutputStream os = serverSocket.getOutputStream();
				byte[] buffer = sentData.getBytes(Charset.forName(this.getString(2131886088)));
				os.write(buffer);
				os.flush();
			} catch (IOException e) {
				Log.e("usbshare-daemon", "Sending license, write local exception: " + e.getLocalizedMessage());
			}

			this.closeQuietly(serverSocket);
		}

	}

	/**
	 * Applies the "key" from a licensing response. If the server reports "unlicensed", the key is
	 * sent, a toast is shown and clients are told. Otherwise the License= value in config.ini is
	 * compared and the key is re-sent only when it differs. In that branch clients are told only
	 * if a License= line exists.
	 */
	private void applyLicenseKey(JSONObject data) {
		String licString = null;

		try {
			licString = data.getString("key");
		} catch (JSONException e) {
			Log.e("usbshare-daemon", "Error parsing JSON validation " + e.getMessage());
		}

		if (licString != null) {
			String currentLicense = this.fetchLicense();
			if (currentLicense.contains("unlicensed")) {
				this.setLicense(licString);
				Toast.makeText(this.getApplicationContext(), 2131886081, Toast.LENGTH_LONG).show();
				this.broadcastLicenseChange(licString);
			} else {
				Log.d("usbshare-daemon", "Already licensed and already have valid license");
				String existingLic = null;

				try {
					FileInputStream input = new FileInputStream(this.getApplicationContext().getFilesDir() + "/config.ini");
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));

					for(String lineIn = reader.readLine(); lineIn != null; lineIn = reader.readLine()) {
						if (lineIn.startsWith("License=")) {
							existingLic = lineIn.substring(8);
							break;
						}
					}

					reader.close();
					input.close();
				} catch (IOException e) {
					Log.e("usbshare-daemon", "Comparing existing license key error " + e.getMessage());
				}

				if (existingLic != null) {
					// compareTo being nonzero is a plain string inequality; "ABC" stored and "ABD"
					// received triggers a new SET_LICENSE.
					if (existingLic.compareTo(licString) != 0) {
						Log.d("usbshare-daemon", "License is different, setting to this new one");
						this.setLicense(licString);
					}

					this.broadcastLicenseChange(licString);
				}
			}

		}
	}

	/**
	 * Sends ENABLE_EASYFIND or DISABLE_EASYFIND; the server sends no reply.
	 */
	private void sendEasyFindToggle(boolean enabled) {
		LocalSocket serverSocket;
		if ((serverSocket = this.openLocalSocket()) != null) {
			try {
				OutputStream os = serverSocket.getOutputStream();
				if (enabled) {
					byte[] buffer = "ENABLE_EASYFIND".getBytes(Charset.forName(this.getString(2131886088)));
					os.write(buffer);
				} else {
					byte[] buffer = "DISABLE_EASYFIND".getBytes(Charset.forName(this.getString(2131886088)));
					os.write(buffer);
				}

				os.flush();
			} catch (IOException e) {
				Log.e("usbshare-daemon", "enabling easyFind, write/read local exception: " + e.getLocalizedMessage());
			}

			this.closeQuietly(serverSocket);
		}

	}

	/**
	 * Opens the device, reads its raw descriptors and sends one ADD_DEVICE command with the
	 * connection's file descriptor attached. The connection stays open and is kept in
	 * openConnections, because the server uses the same descriptor; it is closed only by
	 * removeDevice or clearOpenConnections.
	 */
	void addUsbDevice(UsbDevice device, String reportedSpeed) {
		LocalSocket serverSocket;
		if ((serverSocket = this.openLocalSocket()) != null) {
			UsbManager usbManager = (UsbManager)this.getSystemService("usb");
			if (usbManager == null) {
				Log.e("usbshare-daemon", "No USB Service! Does your Android device support USB Host?");
				Toast.makeText(this.getApplicationContext(), "No USB Service! Does your Android device support USB Host?", Toast.LENGTH_LONG).show();
				return;
			} else {
				UsbDeviceConnection uc;
				// openDevice returns null when the device was unplugged or permission was lost in
				// the meantime; the local socket is still closed below.
				if ((uc = usbManager.openDevice(device)) == null) {
					Log.w("usbshare-daemon", "Could not open device connection == null, perhaps device now unplugged?");
				} else {
					byte[] descriptors = uc.getRawDescriptors();
					if (descriptors == null) {
						Log.w("usbshare-daemon", "Could not open device connection descriptors (== null), perhaps device now unplugged?");
						uc.close();
					} else {
						// A null or empty speed from handleDeviceAttached is replaced by the guess
						// from the device descriptor's bcdUSB.
						if (reportedSpeed == null || reportedSpeed.isEmpty()) {
							reportedSpeed = this.guessUsbSpeed(uc);
						}

						// adoptFd wraps the connection's descriptor only to obtain a
						// FileDescriptor object; detachFd below gives up ownership again, so the
						// wrapper never closes a descriptor that still belongs to the connection.
						ParcelFileDescriptor parcelFd = ParcelFileDescriptor.adoptFd(uc.getFileDescriptor());
						FileDescriptor fd = parcelFd.getFileDescriptor();
						// LocalSocket sends these descriptors as ancillary data with the next
						// write, so they travel together with the ADD_DEVICE text below.
						serverSocket.setFileDescriptorsForSend(new FileDescriptor[]{fd});

						try {
							// Example:
							// "ADD_DEVICE,1002,/dev/bus/usb/001/002,Maker,Pad,,480,<base64>".
							// sanitize strips commas from the free-text fields, and NO_WRAP Base64
							// contains neither commas nor newlines, so the fields split cleanly on
							// commas.
							String sentData = "ADD_DEVICE," + device.getDeviceId() + "," + device.getDeviceName() + "," + this.sanitize(device.getManufacturerName()) + "," + this.sanitize(device.getProductName()) + "," + this.sanitize(device.getSerialNumber()) + "," + reportedSpeed + "," + Base64.encodeToString(descriptors, Base64.NO_WRAP);
							OutputStream os = serverSocket.getOutputStream();
							byte[] buffer = sentData.getBytes(Charset.forName(this.getString(2131886088)));
							os.write(buffer);
							// The connection is recorded and ADDED is broadcast once the write
							// succeeds; if the write throws, the connection is closed and nothing
							// is recorded.
							this.openConnections.put(device.getDeviceName(), uc);
							this.broadcastDeviceEvent("ADDED", device);
							os.flush();
						} catch (IOException e) {
							Log.e("usbshare-daemon", "Writing add device to local, exception: " + e.getLocalizedMessage());
							uc.close();
						}

						parcelFd.detachFd();
					}
				}
			}

			this.closeQuietly(serverSocket);
		}

	}

	/**
	 * Byte 3 of the raw descriptors is the high byte of bcdUSB in the device descriptor: 1 (USB
	 * 1.x) gives "12", 3 (USB 3.x) gives "5000", and anything else, such as 2 for bcdUSB 0x0210,
	 * gives "480". Before Android M the answer is always "480".
	 */
	private String guessUsbSpeed(UsbDeviceConnection uc) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			byte[] desc = uc.getRawDescriptors();
			if (desc[3] == 1) {
				return "12";
			}

			if (desc[3] == 3) {
				return "5000";
			}
		}

		return "480";
	}

	/**
	 * A successful TCP connect to localhost:7575 means a server is listening, whether or not this
	 * service launched it; any exception, including a refused connection, means STOPPED.
	 */
	private void probeServerSocket() {
		try {
			Socket s = new Socket("localhost", 7575);
			this.closeQuietly(s);
			this.state = ServerState.STARTED;
		} catch (Exception e) {
			this.state = ServerState.STOPPED;
		}

	}

	/**
	 * Copies the process output line by line into the log until the stream ends, which happens
	 * when the process exits. It then destroys and clears serverProcess, which is the signal
	 * terminateServer and the stop handler wait for.
	 */
	private void drainServerOutput(BufferedReader serverOutput) {
		try {
			String line;
			do {
				line = serverOutput.readLine();
				if (line != null) {
					Log.i("vhusbd", line);
				}
			} while(line != null);
		} catch (IOException e) {
			Log.e("usbshare-daemon", "Reading stdin exception: " + e.getLocalizedMessage());
		}

		this.serverProcess.destroy();
		this.serverProcess = null;
	}

	/**
	 * Connects to the server's abstract-namespace socket; it returns null when the server is not
	 * listening, and every caller checks for null before writing.
	 */
	private LocalSocket openLocalSocket() {
		LocalSocket serverSocket = new LocalSocket();

		try {
			serverSocket.connect(new LocalSocketAddress("vhusbdls", LocalSocketAddress.Namespace.ABSTRACT));
			return serverSocket;
		} catch (IOException e) {
			Log.e("usbshare-daemon", "Opening local exception: " + e.getLocalizedMessage());
			return null;
		}
	}

	private void closeQuietly(Closeable object) {
		try {
			object.close();
		} catch (IOException e) {
		}

	}

	/**
	 * Sends EXIT and polls once a second, for up to six seconds, for drainServerOutput to clear
	 * serverProcess. Only a completed exit triggers stopServices. If the local socket cannot be
	 * opened, nothing is sent and the process keeps running.
	 */
	private void terminateServer() {
		if (this.serverProcess != null) {
			LocalSocket serverSocket;
			if ((serverSocket = this.openLocalSocket()) != null) {
				try {
					OutputStream os = serverSocket.getOutputStream();
					byte[] buffer = "EXIT".getBytes(Charset.forName(this.getString(2131886088)));
					os.write(buffer);
					os.flush();
				} catch (IOException e) {
					Log.e("usbshare-daemon", "Writing exit, write local exception: " + e.getLocalizedMessage());
				}

				this.closeQuietly(serverSocket);

				for(int countdown = 6; countdown > 0 && this.serverProcess != null; --countdown) {
					this.sleepQuietly(1000);
				}

				if (this.serverProcess != null) {
					Log.e("usbshare-daemon", "Error stopping server! Try uninstalling/reinstalling this app");
				} else {
					this.stopServices();
				}
			}

		}
	}

	/**
	 * The callbacks only log, so a failed mDNS registration does not change the server state.
	 */
	private void createRegistrationListener() {
		this.mdnsListener = new NsdManager.RegistrationListener() {
			public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
				Log.d("usbshare-daemon", "mdns service sucessfully registered");
			}

			public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.e("usbshare-daemon", "mdns register failed, error " + errorCode);
			}

			public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
				Log.d("usbshare-daemon", "mdns service unregistered");
			}

			public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.e("usbshare-daemon", "unregister mdns failed, error " + errorCode);
			}
		};
	}

	/**
	 * Sends "SET_STEAM_LICENSE,<number>" without reading a reply.
	 */
	private void sendSteamLicense(int number) {
		LocalSocket serverSocket;
		if ((serverSocket = this.openLocalSocket()) != null) {
			try {
				String sentData = "SET_STEAM_LICENSE," + number;
				OutputStream os = serverSocket.getOutputStream();
				byte[] buffer = sentData.getBytes(Charset.forName(this.getString(2131886088)));
				os.write(buffer);
				os.flush();
			} catch (IOException e) {
				Log.e("usbshare-daemon", "Sending stream license, write local exception: " + e.getLocalizedMessage());
			}

			this.closeQuietly(serverSocket);
		}

	}

	/**
	 * Sends LICENSE_CHANGED with the value under "key"; besides real keys, this carries the status
	 * words TRIAL_EXPIRED and REVOKED.
	 */
	private void broadcastLicenseChange(String licString) {
		Iterator iterator = clients.iterator();

		while(iterator.hasNext()) {
			Messenger messenger = (Messenger)iterator.next();
			Bundle data = new Bundle();
			data.putString("key", licString);
			Message newMsg = Message.obtain(null, MessageType.LICENSE_CHANGED.ordinal(), 0, 0);
			newMsg.setData(data);

			try {
				messenger.send(newMsg);
			} catch (RemoteException e) {
			}
		}

	}

	String sanitize(String deviceString) {
		return deviceString == null ? "" : deviceString.replaceAll(",", "").replaceAll("[^\\x20-\\x7E]", "");
	}

	/**
	 * Runs uname -r, waits for it to exit, and returns the first line of stdout, or of stderr on a
	 * nonzero exit code; the result is null if that stream is empty, and "ERROR: <message>" if
	 * running it throws.
	 */
	private String readKernelVersion() {
		String version;
		try {
			Process process = Runtime.getRuntime().exec("uname -r");
			int res = process.waitFor();
			InputStream stream;
			if (res == 0) {
				stream = process.getInputStream();
			} else {
				stream = process.getErrorStream();
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 256);
			version = reader.readLine();
			reader.close();
		} catch (Exception e) {
			version = "ERROR: " + e.getMessage();
		}

		return version;
	}

	/**
	 * Creates and connects the billing client only once; later calls do nothing even with
	 * validatePurchases true. When validatePurchases is true and setup returns OK (0), owned
	 * in-app purchases are queried. A disconnect restarts the connection with the same listener
	 * unless stopServices is running or the client has been cleared.
	 */
	private void connectBillingClient(boolean validatePurchases) {
		if (this.billingClient == null) {
			// Pending purchases must be enabled for one-time products; the retry listener receives
			// purchases that complete while the client is connected.
			this.billingClient = BillingClient.newBuilder(this).setListener(this.purchaseListenerRetry).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
			this.billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() == 0 && validatePurchases) {
						Log.d("usbshare-daemon", "Querying purchases async");
						DaemonService.this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), DaemonService.this.purchaseListener);
					}

				}

				@Override
				public void onBillingServiceDisconnected() {
					if (!stopping) {
						if (DaemonService.this.billingClient != null) {
							DaemonService.this.billingClient.startConnection(this);
						} else {
							Log.w("usbshare-daemon", "Billing service disconnected, and playStoreBillingClient null and !stoppingServier");
						}
					}

				}
			});
		}

	}

	/**
	 * Ending the connection and clearing the field lets the next connectBillingClient build a
	 * fresh client.
	 */
	private void releaseBillingClientNow() {
		if (this.billingClient != null) {
			this.billingClient.endConnection();
			this.billingClient = null;
		}

	}

	/**
	 * Posts a "query" request to the licensing endpoint (Volley method 1 is POST). Each licensing
	 * request goes on a newly created queue, not on the requestQueue field that onDestroy stops.
	 */
	private void queryLicense() {
		JSONObject data;
		if ((data = this.buildQueryPayload()) != null) {
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1, "https://license.example/licensing", data, (response) -> {
				this.handleLicenseResponse(response);
			}, (error) -> {
				this.onLicenseQueryFailed(error);
			});
			Volley.newRequestQueue(this.getApplicationContext()).add(jsonObjectRequest);
		}

	}

	/**
	 * Any network or server failure falls back to checking Play Billing for an existing purchase.
	 */
	private void onLicenseQueryFailed(VolleyError error) {
		Log.e("usbshare-daemon", "License query failed, Error: " + error.getMessage());
		this.connectBillingClient(true);
	}

	/**
	 * Acts on the "result" field: "0" checks Play Billing; "1" announces TRIAL_EXPIRED, checks
	 * billing and clears the server license; "2" announces REVOKED and clears it; "3" applies the
	 * returned key. A missing or unknown result matches no case and does nothing.
	 */
	private void handleLicenseResponse(JSONObject json) {
		if (json.has("error")) {
			Log.w("usbshare-daemon", "UsbShare server internal error quering license state");
		} else {
			String result = "";

			try {
				result = json.getString("result");
			} catch (JSONException e) {
				Log.e("usbshare-daemon", "Error parsing JSON validation " + e.getMessage());
			}

			switch(result) {
			case "0":
				this.connectBillingClient(true);
				break;
			case "1":
				this.broadcastLicenseChange("TRIAL_EXPIRED");
				this.connectBillingClient(true);
				this.setLicense("");
				break;
			case "2":
				this.broadcastLicenseChange("REVOKED");
				this.setLicense("");
				break;
			case "3":
				this.applyLicenseKey(json);
			}

		}
	}

	/**
	 * Response code 0 is OK, 1 is USER_CANCELED and 7 is ITEM_ALREADY_OWNED in
	 * BillingResponseCode; an owned item leads to a key request instead of a purchase
	 * verification.
	 */
	private void onPurchaseUpdate(BillingResult billingResult, List purchases) {
		if (billingResult.getResponseCode() == 0) {
			this.handlePurchases(purchases);
		} else if (billingResult.getResponseCode() == 1) {
			Log.d("usbshare-daemon", "User cancelled in-app purchase");
		} else if (billingResult.getResponseCode() == 7) {
			this.onAlreadyOwned();
		} else {
			Log.e("usbshare-daemon", "Error " + billingResult.getResponseCode() + " purchasing full-version");
		}

	}

	/**
	 * Same handling as onPurchaseUpdate; it is registered as the client's purchases-updated
	 * listener.
	 */
	private void onPurchaseUpdateRetry(BillingResult billingResult, List purchases) {
		if (billingResult.getResponseCode() == 0) {
			this.handlePurchases(purchases);
		} else if (billingResult.getResponseCode() == 1) {
			Log.d("usbshare-daemon", "User cancelled in-app purchase");
		} else if (billingResult.getResponseCode() == 7) {
			this.onAlreadyOwned();
		} else {
			Log.e("usbshare-daemon", "Error " + billingResult.getResponseCode() + " purchasing full-version");
		}

	}

	/**
	 * Only purchases in state 1 (PURCHASED) are sent for server verification; states 0
	 * (UNSPECIFIED) and 2 (PENDING) are only logged.
	 */
	private void handlePurchases(List purchases) {
		if (purchases != null) {
			Iterator iter = purchases.iterator();

			while(iter.hasNext()) {
				Purchase purchase = (Purchase)iter.next();
				if (purchase.getPurchaseState() == 1) {
					this.verifyPurchase(purchase);
				} else if (purchase.getPurchaseState() == 0) {
					Log.d("usbshare-daemon", "Purchase in UNSPECIFIED_STATE");
				} else if (purchase.getPurchaseState() == 2) {
					Log.d("usbshare-daemon", "Purchase in PENDING_STATE");
				}
			}
		} else {
			Log.e("usbshare-daemon", "Nothing was purchased!");
		}

	}

	/**
	 * Posts a "verify" payload for the purchase; the response goes to handlePurchaseValidation,
	 * and failures are only logged.
	 */
	void verifyPurchase(Purchase thePurchase) {
		JSONObject data;
		if ((data = this.buildPurchaseVerifyPayload(thePurchase)) != null) {
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1, "https://license.example/licensing", data, (response) -> {
				this.onPurchaseValidated(thePurchase, response);
			}, (error) -> {
				Log.e("usbshare-daemon", "Purchase verify failed, Token :" + thePurchase.getPurchaseToken() + " Error: " + error.getMessage());
			});
			Volley.newRequestQueue(this.getApplicationContext()).add(jsonObjectRequest);
		}

	}

	/**
	 * Asks the licensing endpoint for the key belonging to this serial, since the store reports
	 * the item as already owned.
	 */
	private void onAlreadyOwned() {
		Log.d("usbshare-daemon", "Item is already owned, requesting key...");
		JSONObject data;
		if ((data = this.buildKeyRequestPayload()) != null) {
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1, "https://license.example/licensing", data, (response) -> {
				this.handleKeyResponse(response);
			}, (error) -> {
				Log.e("usbshare-daemon", "Key request failed : " + error.getMessage());
			});
			Volley.newRequestQueue(this.getApplicationContext()).add(jsonObjectRequest);
		}

	}

	private void onPurchaseValidated(Purchase thePurchase, JSONObject response) {
		this.handlePurchaseValidation(thePurchase, response);
	}

	/**
	 * A server purchaseState of "0" acknowledges the purchase if acknowledgementState is "0", then
	 * shows the toast, broadcasts the key and sends it to the server; "1" and "2" are only logged.
	 */
	void handlePurchaseValidation(Purchase thePurchase, JSONObject response) {
		if (response.has("error")) {
			Log.w("usbshare-daemon", "UsbShare server internal error validating purchase");
		} else {
			String result = "";
			String acknowledgementState = "";
			String licString = "";

			// The fields are read in order and the first missing one stops parsing. For example,
			// purchaseState "0" with no acknowledgementState skips the acknowledgement and applies
			// an empty key.
			try {
				result = response.getString("purchaseState");
				acknowledgementState = response.getString("acknowledgementState");
				licString = response.getString("key");
			} catch (JSONException e) {
				Log.e("usbshare-daemon", "Error parsing JSON validation " + e.getMessage());
			}

			switch(result) {
			case "0":
				if (acknowledgementState.equals("0")) {
					Log.d("usbshare-daemon", "Valid purchase needs ack, doing it now...");
					AcknowledgePurchaseParams ackPurchase = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(thePurchase.getPurchaseToken()).build();
					this.billingClient.acknowledgePurchase(ackPurchase, (billingResult) -> {
						Log.d("usbshare-daemon", "Purchase ack returned code " + billingResult.getResponseCode());
					});
				} else if (acknowledgementState.equals("1")) {
					Log.d("usbshare-daemon", "Valid purchase AND acked already");
				}

				Toast.makeText(this.getApplicationContext(), 2131886081, Toast.LENGTH_LONG).show();
				this.broadcastLicenseChange(licString);
				this.setLicense(licString);
				break;
			case "1":
				Log.d("usbshare-daemon", "Purchase PENDING do nothing...");
				break;
			case "2":
				Log.d("usbshare-daemon", "Purchase CANCELLED do nothing...");
			}

		}
	}

	/**
	 * A response with a "key" sends it to the server and broadcasts it; a missing key is only
	 * logged.
	 */
	void handleKeyResponse(JSONObject response) {
		if (response.has("error")) {
			Log.w("usbshare-daemon", "UsbShare server internal error requesting key");
		} else {
			try {
				String licString = response.getString("key");
				this.setLicense(licString);
				this.broadcastLicenseChange(licString);
			} catch (JSONException e) {
				Log.e("usbshare-daemon", "Error parsing JSON key " + e.getMessage());
			}

		}
	}

	private void handleSteamLicenseResponse(JSONObject response) {
		if (response.has("error")) {
			Log.w("usbshare-daemon", "UsbShare server internal error notifying of steam license");
		}

	}

	/**
	 * Tapping the notification opens GUI as the launcher activity. Request code 0 with
	 * FLAG_UPDATE_CURRENT reuses one PendingIntent across every notification, and FLAG_IMMUTABLE
	 * is added where Android M and later support it.
	 */
	private Notification buildNotification(String mainMessage) {
		Intent notificationIntent = new Intent(this.getApplicationContext(), GUI.class);
		notificationIntent.setAction("android.intent.action.MAIN");
		notificationIntent.addCategory("android.intent.category.LAUNCHER");
		int pendFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, pendFlag);
		return (new NotificationCompat.Builder(this, "com.ixlato.androidserver.DaemonService")).setSmallIcon(2131230892).setContentTitle(this.getString(2131886120)).setContentText(mainMessage).setContentIntent(pendingIntent).build();
	}

	/**
	 * The PendingIntent is made mutable on Android S and later because the system fills in the
	 * device and permission extras read by usbPermissionReceiver; setPackage keeps the broadcast
	 * inside this app.
	 */
	private void requestUsbPermission(UsbDevice device) {
		UsbManager usbManager = (UsbManager)this.getSystemService("usb");
		if (usbManager == null) {
			Log.e("usbshare-daemon", "No USB Service! Does your Android device support USB Host?");
			Toast.makeText(this.getApplicationContext(), "No USB Service! Does your Android device support USB Host?", Toast.LENGTH_LONG).show();
		} else {
			int pendFlag;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
			} else {
				pendFlag = PendingIntent.FLAG_UPDATE_CURRENT;
			}

			Intent permissionRequest = new Intent("com.ixlato.androidserver.USB_PERMISSION");
			permissionRequest.setPackage(this.getPackageName());
			PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, permissionRequest, pendFlag);
			usbManager.requestPermission(device, permissionIntent);
		}

	}

	/**
	 * The request body is {"message":{"data":<Base64 of
	 * {"requestType":"query","serial":…}>},"subscription":…,"appBuild":<version code>}. Flag 2 is
	 * Base64.NO_WRAP, and appBuild becomes "" if the package info cannot be read.
	 */
	private JSONObject buildQueryPayload() {
		JSONObject payload = new JSONObject();

		try {
			JSONObject data = new JSONObject();
			data.put("requestType", "query");
			data.put("serial", computeSerial(this.getApplicationContext(), this.getApplicationInfo()));
			JSONObject container = new JSONObject();
			container.put("data", Base64.encodeToString(data.toString().getBytes(StandardCharsets.UTF_8), 2));
			payload.put("message", container);
			payload.put("subscription", "com.ixlato.androidserver");

			try {
				payload.put("appBuild", PackageInfoCompat.getLongVersionCode(this.getPackageManager().getPackageInfo(this.getPackageName(), 0)));
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("usbshare-daemon", "Cant determine app build number! " + e.getMessage());
				payload.put("appBuild", "");
			}

			return payload;
		} catch (JSONException e) {
			Log.e("usbshare-daemon", "JSON Malformed when quering license : " + e.getMessage());
			return null;
		}
	}

	/**
	 * Same envelope as buildQueryPayload with requestType "verify", plus the purchase token and
	 * the first product id of the purchase.
	 */
	JSONObject buildPurchaseVerifyPayload(Purchase thePurchase) {
		JSONObject payload = new JSONObject();

		try {
			JSONObject data = new JSONObject();
			data.put("requestType", "verify");
			data.put("serial", computeSerial(this.getApplicationContext(), this.getApplicationInfo()));
			data.put("purchaseToken", thePurchase.getPurchaseToken());
			data.put("productId", thePurchase.getProducts().get(0));
			JSONObject container = new JSONObject();
			container.put("data", Base64.encodeToString(data.toString().getBytes(StandardCharsets.UTF_8), 2));
			payload.put("message", container);
			payload.put("subscription", "com.ixlato.androidserver");

			try {
				payload.put("appBuild", PackageInfoCompat.getLongVersionCode(this.getPackageManager().getPackageInfo(this.getPackageName(), 0)));
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("usbshare-daemon", "Cant determine app build number! " + e.getMessage());
				payload.put("appBuild", "");
			}

			return payload;
		} catch (JSONException e) {
			Log.e("usbshare-daemon", "JSON Malformed when validating purchase " + thePurchase.getPurchaseToken() + " : " + e.getMessage());
		}

		return null;
	}

	/**
	 * Same envelope with requestType "requestKey" and only the serial.
	 */
	JSONObject buildKeyRequestPayload() {
		JSONObject payload = new JSONObject();

		try {
			JSONObject data = new JSONObject();
			data.put("requestType", "requestKey");
			data.put("serial", computeSerial(this.getApplicationContext(), this.getApplicationInfo()));
			JSONObject container = new JSONObject();
			container.put("data", Base64.encodeToString(data.toString().getBytes(StandardCharsets.UTF_8), 2));
			payload.put("message", container);
			payload.put("subscription", "com.ixlato.androidserver");

			try {
				payload.put("appBuild", PackageInfoCompat.getLongVersionCode(this.getPackageManager().getPackageInfo(this.getPackageName(), 0)));
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("usbshare-daemon", "Cant determine app build number! " + e.getMessage());
				payload.put("appBuild", "");
			}

			return payload;
		} catch (JSONException e) {
			Log.e("usbshare-daemon", "JSON Malformed when requesting key : " + e.getMessage());
			return null;
		}
	}

	/**
	 * Posts the payload from buildSteamLicensePayload; a reply containing "error" is only logged.
	 */
	private void requestSteamLicense() {
		JSONObject data;
		if ((data = this.buildSteamLicensePayload()) != null) {
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1, "https://license.example/licensing", data, (response) -> {
				this.handleSteamLicenseResponse(response);
			}, (error) -> {
				Log.e("usbshare-daemon", "License steam notify failed, Error: " + error.getMessage());
			});
			Volley.newRequestQueue(this.getApplicationContext()).add(jsonObjectRequest);
		}

	}

	/**
	 * Same envelope with requestType "steam_license" and the serial.
	 */
	private JSONObject buildSteamLicensePayload() {
		JSONObject payload = new JSONObject();

		try {
			JSONObject data = new JSONObject();
			data.put("requestType", "steam_license");
			data.put("serial", computeSerial(this.getApplicationContext(), this.getApplicationInfo()));
			JSONObject container = new JSONObject();
			container.put("data", Base64.encodeToString(data.toString().getBytes(StandardCharsets.UTF_8), 2));
			payload.put("message", container);
			payload.put("subscription", "com.ixlato.androidserver");

			try {
				payload.put("appBuild", PackageInfoCompat.getLongVersionCode(this.getPackageManager().getPackageInfo(this.getPackageName(), 0)));
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("usbshare-daemon", "Cant determine app build number! " + e.getMessage());
				payload.put("appBuild", "");
			}

			return payload;
		} catch (JSONException e) {
			Log.e("usbshare-daemon", "JSON Malformed when notifying of steam license : " + e.getMessage());
			return null;
		}
	}

	/**
	 * These small accessors let the stop thread started in IncomingHandler read and change state
	 * through the service reference.
	 */
	private ServerState getServerState() {
		return this.state;
	}

	private Process getServerProcess() {
		return this.serverProcess;
	}

	private void setServerState(ServerState state) {
		this.state = state;
	}

	private void setLastError(String error) {
		this.lastError = error;
	}

	private void setIgnores(String ignoresPayload) {
		this.saveIgnores(ignoresPayload);
	}

	/**
	 * Replies with the current ignore string in obj; a message without replyTo gets no reply.
	 */
	private void replyIgnores(Message incomingMsg) {
		Message newMsg = Message.obtain(null, MessageType.IGNORES.ordinal(), 0, 0);
		newMsg.obj = this.ignores;
		Messenger messenger;
		if ((messenger = incomingMsg.replyTo) != null) {
			try {
				messenger.send(newMsg);
			} catch (RemoteException e) {
			}
		}

	}

	private void setReverseClients(String reverseStr) {
		this.sendReverseClients(reverseStr);
	}

	/**
	 * Asks the server for the reverse client list and returns it in a REVERSE_CLIENTS reply.
	 */
	private void replyReverseClients(Message incomingMsg) {
		Message newMsg = Message.obtain(null, MessageType.REVERSE_CLIENTS.ordinal(), 0, 0);
		newMsg.obj = this.fetchReverseClients();
		Messenger messenger;
		if ((messenger = incomingMsg.replyTo) != null) {
			try {
				messenger.send(newMsg);
			} catch (RemoteException e) {
			}
		}

	}

	private void replyEasyFindAddress(Message incomingMsg) {
		Message newMsg = Message.obtain(null, MessageType.GET_EASYFIND_ADDRESS.ordinal(), 0, 0);
		newMsg.obj = this.fetchEasyFindAddress();
		Messenger messenger;
		if ((messenger = incomingMsg.replyTo) != null) {
			try {
				messenger.send(newMsg);
			} catch (RemoteException e) {
			}
		}

	}

	private void replyEasyFindStatus(Message incomingMsg) {
		Message newMsg = Message.obtain(null, MessageType.GET_EASYFIND_STATUS.ordinal(), 0, 0);
		newMsg.obj = this.fetchEasyFindStatus();
		Messenger messenger;
		if ((messenger = incomingMsg.replyTo) != null) {
			try {
				messenger.send(newMsg);
			} catch (RemoteException e) {
			}
		}

	}

	/**
	 * Sends the toggle to the server first, then echoes the same message type back with an empty
	 * obj as the acknowledgement.
	 */
	private void replyEasyFindToggle(Message incomingMsg, boolean enabled) {
		Message newMsg = Message.obtain(null, enabled ? MessageType.ENABLE_EASYFIND.ordinal() : MessageType.DISABLE_EASYFIND.ordinal(), 0, 0);
		this.sendEasyFindToggle(enabled);
		newMsg.obj = "";
		Messenger messenger;
		if ((messenger = incomingMsg.replyTo) != null) {
			try {
				messenger.send(newMsg);
			} catch (RemoteException e) {
			}
		}

	}

	private void setLicense(String key) {
		this.sendLicense(key);
	}

	/**
	 * Acts only when the bundle's "client" value equals one fixed package name and
	 * "licensed_devices" is present. The count is sent to the server and then reported to the
	 * licensing endpoint; a non-numeric count makes parseInt throw.
	 */
	private void setSteamLicense(Message eventMsg) {
		Bundle data = eventMsg.getData();
		if (data != null) {
			String clientApp = data.getString("client");
			if (clientApp != null && clientApp.equals("com.valvesoftware.steamlink.IxlaTo")) {
				String licenseNumber = data.getString("licensed_devices");
				if (licenseNumber != null) {
					this.sendSteamLicense(Integer.parseInt(licenseNumber));
					this.requestSteamLicense();
				}
			}

		}
	}

	/**
	 * arg1 from the request is echoed in the reply so the client can match the answer to its
	 * question.
	 */
	private void replyLicense(Message incomingMsg) {
		Message newMsg = Message.obtain(null, MessageType.LICENSE.ordinal(), incomingMsg.arg1, 0);
		newMsg.obj = this.fetchLicense();
		Messenger messenger;
		if ((messenger = incomingMsg.replyTo) != null) {
			try {
				messenger.send(newMsg);
			} catch (RemoteException e) {
			}
		}

	}

	/**
	 * Lists only devices whose connection was forwarded and which UsbManager still reports. Each
	 * entry is keyed by the device id as a string, such as "1002", and holds vendor id, product
	 * id, manufacturer and product name in that order.
	 */
	private void replyDeviceList(Message incomingMsg) {
		UsbManager usbManager = (UsbManager)this.getSystemService("usb");
		if (usbManager == null) {
			Log.e("usbshare-daemon", "No USB Service! Does your Android device support USB Host?");
			Toast.makeText(this.getApplicationContext(), "No USB Service! Does your Android device support USB Host?", Toast.LENGTH_LONG).show();
		} else {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			Bundle detailsBundle = new Bundle();
			Iterator<String> iterator = this.openConnections.keySet().iterator();

			while(iterator.hasNext()) {
				String deviceName = iterator.next();
				UsbDevice targetDevice;
				if ((targetDevice = deviceList.get(deviceName)) != null) {
					ArrayList<String> details = new ArrayList<>(4);
					details.add(Integer.toString(targetDevice.getVendorId()));
					details.add(Integer.toString(targetDevice.getProductId()));
					details.add(targetDevice.getManufacturerName());
					details.add(targetDevice.getProductName());
					detailsBundle.putStringArrayList(Integer.toString(targetDevice.getDeviceId()), details);
				}
			}

			Messenger replyToMessenger;
			if ((replyToMessenger = incomingMsg.replyTo) != null) {
				Message newMsg = Message.obtain(null, MessageType.DEVICE_LIST.ordinal(), 0, 0);
				newMsg.setData(detailsBundle);

				try {
					replyToMessenger.send(newMsg);
				} catch (RemoteException e) {
				}
			}

		}
	}

	/**
	 * Ordinals travel as Message.what and are read back with values()[what], so clients must share
	 * this exact order; inserting or reordering constants changes the protocol.
	 */
	public enum MessageType {
		REGISTER_CLIENT,
		UNREGISTER_CLIENT,
		GET_DAEMON_STATE,
		GET_DAEMON_STATE_ACK,
		STOP_SERVER_PROCESS,
		SET_IGNORES,
		GET_IGNORES,
		IGNORES,
		SET_REVERSE_CLIENTS,
		GET_REVERSE_CLIENTS,
		GET_EASYFIND_ADDRESS,
		GET_EASYFIND_STATUS,
		ENABLE_EASYFIND,
		DISABLE_EASYFIND,
		REVERSE_CLIENTS,
		SET_LICENSE,
		GET_LICENSE,
		LICENSE,
		SHUTDOWN,
		SET_WIFI_LOCK,
		UNSET_WIFI_LOCK,
		SET_WAKE_LOCK,
		UNSET_WAKE_LOCK,
		SET_SPEED,
		GET_DEVICE_LIST,
		DEVICE_LIST,
		DEVICE_EVENT,
		SET_STEAM_LICENSE,
		START_SERVER_PROCESS,
		CONNECT_TO_PLAY_BILLING,
		LICENSE_CHANGED
	}

	/**
	 * The ordinal is sent as arg1 of GET_DAEMON_STATE_ACK, so clients rely on this order too.
	 */
	public enum ServerState {
		UNKNOWN,
		STOPPED,
		STARTED,
		ERROR
	}

	/**
	 * Static with a weak reference so queued messages do not keep a destroyed service alive;
	 * messages that arrive after the service is gone are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<DaemonService> serviceRef;

		IncomingHandler(Looper looper, DaemonService service) {
			super(looper);
			this.serviceRef = new WeakReference<>(service);
		}

		public void handleMessage(Message msg) {
			DaemonService service = this.serviceRef.get();
			if (service != null) {
				MessageType type = MessageType.values()[msg.what];

				switch (type) {
				case REGISTER_CLIENT:
					service.addClient(msg);
					break;
				case UNREGISTER_CLIENT:
					service.removeClient(msg);
					break;
				case GET_DAEMON_STATE:
					service.probeAndNotifyAsync();
					break;
				// Runs off the main thread; runServerStartup is synchronized, so repeated requests
				// launch at most one process.
				case START_SERVER_PROCESS:
					(new Thread(() -> service.runServerStartup())).start();
					break;
				// Acts only when the server is found STARTED. If this service did not launch the
				// process, or it has already exited, the state simply becomes STOPPED. Otherwise
				// terminateServer runs, and a process still alive afterwards leaves the state
				// STARTED with an error message for clients.
				case STOP_SERVER_PROCESS:
					(new Thread(() -> {
						if (service.getServerState() == ServerState.UNKNOWN) {
							service.probeServerSocket();
						}

						if (service.getServerState() == ServerState.STARTED) {
							if (service.getServerProcess() == null) {
								service.setServerState(ServerState.STOPPED);
							} else {
								service.terminateServer();
								if (service.getServerProcess() == null) {
									service.setServerState(ServerState.STOPPED);
								} else {
									service.setLastError("Could not stop USB Server. Try again later");
								}
							}

							service.notifyClientsState();
						}

					})).start();
					break;
				// SET_IGNORES, SET_REVERSE_CLIENTS and SET_LICENSE carry their payload as a String
				// in msg.obj.
				case SET_IGNORES:
					service.setIgnores((String)msg.obj);
					break;
				case GET_IGNORES:
					service.replyIgnores(msg);
					break;
				case SET_REVERSE_CLIENTS:
					service.setReverseClients((String)msg.obj);
					break;
				case GET_REVERSE_CLIENTS:
					service.replyReverseClients(msg);
					break;
				case GET_EASYFIND_ADDRESS:
					service.replyEasyFindAddress(msg);
					break;
				case GET_EASYFIND_STATUS:
					service.replyEasyFindStatus(msg);
					break;
				case ENABLE_EASYFIND:
					service.replyEasyFindToggle(msg, true);
					break;
				case DISABLE_EASYFIND:
					service.replyEasyFindToggle(msg, false);
					break;
				case SET_LICENSE:
					String licString = (String)msg.obj;
					service.setLicense(licString);
					break;
				case GET_LICENSE:
					service.replyLicense(msg);
					break;
				// Each lock change also saves a preference, so restoreSettings re-applies it the
				// next time the server starts.
				case SET_WIFI_LOCK:
					service.acquireWifiLock();
					service.saveWifiLockPreference(true);
					break;
				case UNSET_WIFI_LOCK:
					service.releaseWifiLock();
					service.saveWifiLockPreference(false);
					break;
				// stopSelf ends the service only once no clients remain bound; onDestroy then
				// stops the native server.
				case SHUTDOWN:
					service.stopSelf();
					break;
				case SET_WAKE_LOCK:
					service.acquireWakeLock();
					service.saveWakeLockPreference(true);
					break;
				case UNSET_WAKE_LOCK:
					service.releaseWakeLock();
					service.saveWakeLockPreference(false);
					break;
				case GET_DEVICE_LIST:
					service.replyDeviceList(msg);
					break;
				// Connects without querying purchases; results arrive only through the
				// purchases-updated listener.
				case CONNECT_TO_PLAY_BILLING:
					service.connectBillingClient(false);
					break;
				case SET_STEAM_LICENSE:
					service.setSteamLicense(msg);
					break;
				// Reply-only types such as GET_DAEMON_STATE_ACK or DEVICE_LIST, and SET_SPEED,
				// fall through to the default handling.
				default:
					super.handleMessage(msg);
				}
			}

		}
	}
}
