/*
 * Stand-in, for tests only: android.net.LocalSocket, whose natives do nothing under Robolectric
 * ("socket not created"). The socket's name becomes the Unix-domain socket file /tmp/<name>-<pid of
 * this JVM> (a path in the app's files folder is too long for a socket address), where the USB
 * server stand-in (stubs/libvhusbdan.so), a child of this JVM, listens. File descriptors to send
 * are left out: the JDK can't pass them.
 */
package shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private SocketChannel channel;

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		channel = SocketChannel.open(UnixDomainSocketAddress.of(
				"/tmp/" + endpoint.getName() + "-" + ProcessHandle.current().pid()));
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		connected();
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
			}

			@Override
			public void close() throws IOException {
				ShadowLocalSocket.this.close();
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		connected();
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
			}

			@Override
			public void close() throws IOException {
				ShadowLocalSocket.this.close();
			}
		};
	}

	@Implementation
	protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}

	private void connected() throws IOException {
		if (channel == null) {
			throw new IOException("socket not connected");
		}
	}
}
