package com.ixlato.androidserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android does it, and no more: native libraries in stubs/, the device's
 * ANDROID_ID, GUI launched, its permission prompt answered, DaemonService created for the start GUI
 * asks for and bound to GUI.
 */
class AppHarness {
	/** The device's own id, which every Android device has and Robolectric leaves unset. */
	static final String ANDROID_ID = "3f2a9c61d0b47e85";
	final Application app = RuntimeEnvironment.getApplication();
	final List<Message> replies = new CopyOnWriteArrayList<>();
	final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(Message.obtain(msg));
		}
	});
	ActivityController<GUI> guiController;
	ServiceController<DaemonService> serviceController;
	GUI gui;
	DaemonService service;

	/** Launches the app with the server stand-in as its native library, until the server runs. */
	AppHarness start() {
		app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
		launch();
		idleUntil(() -> shows(R.string.daemon_status_running));
		return this;
	}

	void launch() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		guiController = Robolectric.buildActivity(GUI.class).setup();
		gui = guiController.get();
		Intent intent = new Intent(app, DaemonService.class);
		serviceController = Robolectric.buildService(DaemonService.class, intent);
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DaemonService.class), service.onBind(intent));
		gui.onRequestPermissionsResult(0,
				new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		Intent started = shadowOf(app).getNextStartedService();
		assertTrue(started != null && DaemonService.class.getName().equals(started.getComponent().getClassName()));
		serviceController.withIntent(started).create().startCommand(0, 1);
	}

	/**
	 * Stops the server if it still runs and takes GUI and the daemon down. A server that a failed
	 * test left is ended too, so that the next test starts its own.
	 */
	void stop() {
		try {
			send(DaemonService.MessageType.UNREGISTER_CLIENT, null);
			send(DaemonService.MessageType.STOP_SERVER_PROCESS, null);
			idleUntil(() -> !shows(R.string.daemon_status_running));
		} finally {
			ProcessHandle.current().children().forEach(process -> {
				process.destroy();
				process.onExit().join();
			});
			guiController.pause().stop().destroy();
			idle();
			serviceController.destroy();
		}
	}

	/** What the daemon advertises over mDNS under this name and type, or null. */
	NsdServiceInfo advertised(String name, String type) {
		NsdServiceInfo key = new NsdServiceInfo();
		key.setServiceName(name);
		key.setServiceType(type);
		ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
		NsdManager.RegistrationListener listener = nsd.getRegistrationListener(key);
		return listener == null ? null : nsd.getRegisteredServiceInfo(listener);
	}

	static UsbDevice device(String name, int vendorId, int productId, String product) {
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", product, "1.0",
				new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "SN1";
					}
				});
	}

	static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	String status() {
		return text(R.id.daemonStatus);
	}

	/** Whether GUI's status line shows this daemon status. */
	boolean shows(int daemonStatus) {
		return status().equals(app.getString(daemonStatus));
	}

	String text(int id) {
		return ((TextView) gui.findViewById(id)).getText().toString();
	}

	Menu menu() {
		idle();
		return ((Toolbar) gui.findViewById(R.id.guiToolbar)).getMenu();
	}

	/** A user's pick of a menu item, through the toolbar's menu as a tap gives it. */
	void pick(int itemId) {
		menu().performIdentifierAction(itemId, 0);
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	SharedPreferences preferences() {
		return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}

	/** A message to GUI as the daemon sends it. */
	void tellGui(DaemonService.MessageType type, int arg1, Object obj, Bundle data) {
		Message msg = Message.obtain(null, type.ordinal(), arg1, 0, obj);
		if (data != null) {
			msg.setData(data);
		}
		try {
			((Messenger) ReflectionHelpers.getField(gui, "clientMessenger")).send(msg);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
		idle();
	}

	/** A message to the daemon from a client of its own, whose replies land in replies. */
	void send(DaemonService.MessageType type, Bundle data) {
		Message msg = Message.obtain(null, type.ordinal());
		if (data != null) {
			msg.setData(data);
		}
		msg.replyTo = client;
		try {
			new Messenger(service.onBind(null)).send(msg);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
		idle();
	}

	/** Whether the server stand-in logged a command starting with this text. */
	static boolean serverGot(String command) {
		return serverCount(command) > 0;
	}

	static long serverCount(String command) {
		return ShadowLog.getLogsForTag("vhusbd").stream()
				.filter(item -> item.msg.startsWith("Command: " + command)).count();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while background threads work, until the condition holds. */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
