/*
 * Stand-in, for tests only: giving up a ParcelFileDescriptor's descriptor. Android's detachFd
 * needs its own runtime's FileDescriptor, which the test JVM lacks. This one returns the number
 * and marks the wrapper and its guard closed, so that neither close() nor its collection closes
 * the descriptor.
 */
package shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptor extends org.robolectric.shadows.ShadowParcelFileDescriptor {
	@RealObject
	private ParcelFileDescriptor realDescriptor;

	@Implementation
	protected int detachFd() throws ReflectiveOperationException {
		FileDescriptor fd = realDescriptor.getFileDescriptor();
		ReflectionHelpers.setField(realDescriptor, "mClosed", true);
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(realDescriptor, "mGuard"), "close");
		return (int) ShadowUsbDeviceConnection.fileDescriptorAccess("get", fd);
	}
}
