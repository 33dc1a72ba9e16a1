/*
 * Stand-in, for tests only: a USB device connection. Robolectric's has no descriptors and fd 0
 * (adopting and later closing fd 0 would close the test JVM's stdin). This one gives a device
 * descriptor built from the device's ids and an open /dev/null descriptor, which close() closes.
 */
package shadows;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection extends org.robolectric.shadows.ShadowUsbDeviceConnection {
	@RealObject
	private UsbDeviceConnection realConnection;
	private FileInputStream stream;

	/** An 18-byte USB 2.0 device descriptor. */
	@Implementation
	protected byte[] getRawDescriptors() {
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		int vendorId = device.getVendorId();
		int productId = device.getProductId();
		return new byte[] {18, 1, 0x00, 0x02,
				(byte) device.getDeviceClass(), (byte) device.getDeviceSubclass(),
				(byte) device.getDeviceProtocol(), 64,
				(byte) vendorId, (byte) (vendorId >> 8), (byte) productId, (byte) (productId >> 8),
				0x00, 0x01, 1, 2, 3, (byte) device.getConfigurationCount()};
	}

	/** The connection owns the descriptor: only close() closes it, never the stream's cleaner. */
	@Implementation
	protected int getFileDescriptor() {
		try {
			stream = new FileInputStream("/dev/null");
			fileDescriptorAccess("unregisterCleanup", stream.getFD());
			return (int) fileDescriptorAccess("get", stream.getFD());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A call to the JDK's own FileDescriptor access. jdk.internal.access is reached by reflection:
	 * the test JVM exports it, javac --release can't.
	 */
	static Object fileDescriptorAccess(String method, FileDescriptor fd) throws ReflectiveOperationException {
		Object access = Class.forName("jdk.internal.access.SharedSecrets")
				.getMethod("getJavaIOFileDescriptorAccess").invoke(null);
		return Class.forName("jdk.internal.access.JavaIOFileDescriptorAccess")
				.getMethod(method, FileDescriptor.class).invoke(access, fd);
	}

	@Implementation
	protected void close() throws IOException {
		if (stream != null) {
			stream.close();
		}
	}

	public boolean isClosed() throws IOException {
		return stream != null && !stream.getFD().valid();
	}
}
