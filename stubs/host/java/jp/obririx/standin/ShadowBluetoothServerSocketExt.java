/*
 * Stand-in for the device's RFCOMM server sockets: Robolectric's, where closing the socket ends an
 * accept() that is waiting (it throws IOException, as on a device) instead of leaving it blocked.
 */
package jp.obririx.standin;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

@Implements(BluetoothServerSocket.class)
public class ShadowBluetoothServerSocketExt extends ShadowBluetoothServerSocket {
	private volatile Thread accepting;

	@Implementation
	@Override
	protected BluetoothSocket accept(int timeout) throws IOException {
		accepting = Thread.currentThread();
		try {
			return super.accept(timeout);
		} finally {
			accepting = null;
		}
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		super.close();
		Thread thread = accepting;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
