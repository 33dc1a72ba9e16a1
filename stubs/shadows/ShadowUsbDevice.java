/*
 * Stand-in, for tests only: the device id that Android's native code derives from the device's
 * name, /dev/bus/usb/BBB/DDD giving BBB * 1000 + DDD. Robolectric's native answers 0.
 */
package shadows;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowUsbDevice {

	@Implementation
	protected static int getDeviceId(String name) {
		String[] parts = name.split("/");
		return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
	}
}
