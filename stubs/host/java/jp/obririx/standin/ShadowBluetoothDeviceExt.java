/*
 * Stand-in for the device's RFCOMM links to a remote Bluetooth device: Robolectric's device, whose
 * insecure RFCOMM sockets are new for each call and know their remote device (Robolectric's give
 * one socket per device, with no remote device). They are kept so that the remote side (played by
 * a test) can reach their streams, and their connects can be held until the remote side answers.
 */
package jp.obririx.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class ShadowBluetoothDeviceExt extends ShadowBluetoothDevice {
	/** The sockets opened to this device, in order. */
	public final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<BluetoothSocket>();
	/** While set, a new socket's connect waits until the remote side unblocks it. */
	public volatile boolean holdConnects;
	@RealObject private BluetoothDevice realDevice;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ReflectionHelpers.setField(socket, "mDevice", realDevice);
		if (holdConnects) {
			((ShadowBluetoothSocket) Shadow.extract(socket)).blockConnect();
		}
		sockets.add(socket);
		return socket;
	}
}
