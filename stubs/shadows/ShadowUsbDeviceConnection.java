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

	/**
	 * The connection owns the descriptor: only close() closes it, never the stream's cleaner.
	 * jdk.internal.access is reached by reflection: the test JVM exports it, javac --release can't.
	 */
	@Implementation
	protected int getFileDescriptor() {
		try {
			stream = new FileInputStream("/dev/null");
			FileDescriptor fd = stream.getFD();
			Class<?> accessType = Class.forName("jdk.internal.access.JavaIOFileDescriptorAccess");
			Object access = Class.forName("jdk.internal.access.SharedSecrets")
					.getMethod("getJavaIOFileDescriptorAccess").invoke(null);
			accessType.getMethod("unregisterCleanup", FileDescriptor.class).invoke(access, fd);
			return (int) accessType.getMethod("get", FileDescriptor.class).invoke(access, fd);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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
