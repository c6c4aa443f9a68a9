/*
 * Stand-in for the device's GATT server link to a remote central: Robolectric's server, where a
 * response or a notification reaches the remote side (it is kept, and the notification's sending is
 * reported back later, as the radio would) instead of failing for want of a Bluetooth service.
 */
package jp.obririx.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@Implements(BluetoothGattServer.class)
public class ShadowBluetoothGattServerExt extends ShadowBluetoothGattServer {
	/** The values notified to remote centrals, in order. */
	public final List<byte[]> notified = new ArrayList<byte[]>();

	@Implementation
	@Override
	protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
		super.sendResponse(device, requestId, status, offset, value);
		return true;
	}

	@Implementation
	protected boolean notifyCharacteristicChanged(final BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
		notified.add(characteristic.getValue());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
			}
		});
		return true;
	}
}
