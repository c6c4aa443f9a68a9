/*
 * Tests the peripheral role by playing the remote central through the callback of the GATT server
 * that BluetoothLowEnergy opens. The setup reaches that server by reflection through
 * mPeripheral.mBluetoothGattServer. A central connects, turns on notifications on the downlink's
 * config descriptor and writes its header into the central advertisement characteristic. A
 * matching service id puts a socket into the connection-requested list, and accept establishes it.
 * Uplink writes, prepared or not, come out of recv, while sends go out as notifications recorded
 * by the extended server shadow: one at once, the rest after the main looper runs.
 */
package jp.obririx.peerlink.ble;

import static jp.obririx.peerlink.ble.BleTestDevice.CENTRAL_ADVERTISEMENT_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.CONFIG_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.DOWNLINK_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.PERIPHERAL_ADVERTISEMENT_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.SERVICE_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.UPLINK_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.obririx.MainActivity;
import jp.obririx.TestDevice;
import jp.obririx.standin.ShadowBluetoothGattServerExt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PeripheralTest {
	private BluetoothLowEnergy ble;
	private BluetoothGattServer server;
	private BluetoothGattServerCallback remote;
	private BluetoothGattService service;
	private BluetoothDevice central;
	private final UUID centralUuid = UUID.randomUUID();

	@Before
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ble = BleTestDevice.activate(activity, "me");
		// The server is reached through private fields by name, so renaming either field breaks
		// every test here.
		server = (BluetoothGattServer) TestDevice.getField(TestDevice.getField(ble, "mPeripheral"), "mBluetoothGattServer");
		remote = shadowOf(server).getGattServerCallback();
		// The service the code registered, holding the characteristics a central would use.
		service = server.getService(UUID.fromString(SERVICE_UUID));
		central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
	}

	@After
	public void end() {
		ble.destruct();
	}

	private BluetoothGattCharacteristic characteristic(String uuid) {
		return service.getCharacteristic(UUID.fromString(uuid));
	}

	private byte[] header(String serviceId) {
		return new AdvertisementHeader(centralUuid, serviceId, "peer", Collections.singletonMap("ip", "192.0.2.2")).serialize();
	}

	/** A remote central connects, subscribes to the downlink and writes its header. */
	private BluetoothLowEnergySocket connectRequest() {
		shadowOf(server).notifyConnection(central);
		BluetoothGattDescriptor config = characteristic(DOWNLINK_UUID).getDescriptor(UUID.fromString(CONFIG_UUID));
		// Writing ENABLE_NOTIFICATION_VALUE to the downlink's config descriptor subscribes the
		// central.
		remote.onDescriptorWriteRequest(central, 1, config, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		remote.onCharacteristicWriteRequest(central, 2, characteristic(CENTRAL_ADVERTISEMENT_UUID), false, true, 0, header("game"));
		List<BluetoothLowEnergySocket> requested = ble.getConnectionRequestedSocketList();
		// Exactly one central has asked, so the list holds one socket.
		assertEquals(1, requested.size());
		return requested.get(0);
	}

	@Test
	public void advertiseStartsAndStops() {
		assertTrue(ble.startAdvertise());
		// Advertising starts asynchronously, and idle delivers the start callback before the state
		// is checked.
		idle();
		assertEquals(Peripheral.AdvertiseState.ACTIVATED, ble.getAdvertiseState());
		// A second start while advertising returns false.
		assertFalse(ble.startAdvertise());
		assertTrue(ble.stopAdvertise());
		assertEquals(Peripheral.AdvertiseState.INACTIVATED, ble.getAdvertiseState());
	}

	@Test
	public void connectionRequestIsAcceptedAndCarriesDataBothWays() {
		BluetoothLowEnergySocket socket = connectRequest();
		assertEquals("peer", socket.getPeerInfo().getId());
		assertEquals(centralUuid, socket.getPeerInfo().getUuid());
		assertTrue(socket.accept());
		assertEquals(BluetoothLowEnergySocket.State.ESTABLISHED, socket.getState());

		BluetoothGattCharacteristic uplink = characteristic(UPLINK_UUID);
		// A plain write is delivered whole as one message.
		remote.onCharacteristicWriteRequest(central, 3, uplink, false, false, 0, new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, socket.recv());
		// Prepared writes at offsets 0 and 2 are assembled into one three-byte message, delivered
		// only on execute.
		remote.onCharacteristicWriteRequest(central, 4, uplink, true, true, 0, new byte[] {4, 5});
		remote.onCharacteristicWriteRequest(central, 5, uplink, true, true, 2, new byte[] {6});
		remote.onExecuteWrite(central, 6, true);
		assertArrayEquals(new byte[] {4, 5, 6}, socket.recv());
		assertNull(socket.recv());

		ShadowBluetoothGattServerExt radio = Shadow.extract(server);
		assertTrue(socket.send(new byte[] {7, 8}));
		assertTrue(socket.send(new byte[] {9}));
		// The first notification goes out at once. The second stays queued until the main looper
		// runs.
		assertEquals(1, radio.notified.size());
		idle();
		assertEquals(2, radio.notified.size());
		assertArrayEquals(new byte[] {9}, radio.notified.get(1));

		socket.close();
		// close cancels the connection and stays CLOSING until the disconnect arrives.
		assertEquals(BluetoothLowEnergySocket.State.CLOSING, socket.getState());
		assertTrue(shadowOf(server).isConnectionCancelled(central));
	}

	@Test
	public void headerOfAnotherServiceIsRefused() {
		shadowOf(server).notifyConnection(central);
		// A header with another service id makes no request and cancels the connection.
		remote.onCharacteristicWriteRequest(central, 2, characteristic(CENTRAL_ADVERTISEMENT_UUID), false, true, 0, header("other game"));
		assertNull(ble.getConnectionRequestedSocketList());
		assertTrue(shadowOf(server).isConnectionCancelled(central));
	}

	@Test
	public void sendIsLimitedToTheMtuPayload() {
		BluetoothLowEnergySocket socket = connectRequest();
		// A send before accept fails.
		assertFalse(socket.send(new byte[20]));
		socket.accept();
		assertFalse(socket.send(new byte[0]));
		// With the default MTU the payload limit is 20 bytes.
		assertFalse(socket.send(new byte[21]));
		assertTrue(socket.send(new byte[20]));
		// After MTU 100 the limit is 97 bytes: 100 minus the 3-byte notification header.
		remote.onMtuChanged(central, 100);
		assertFalse(socket.send(new byte[98]));
		assertTrue(socket.send(new byte[97]));
	}

	@Test
	public void fullReceiveQueueAbortsAndADisconnectCloses() {
		BluetoothLowEnergySocket socket = connectRequest();
		socket.accept();
		BluetoothGattCharacteristic uplink = characteristic(UPLINK_UUID);
		// 1000 single-byte writes fill the receive queue without closing the socket.
		for (int i = 0; i < 1000; i++) {
			remote.onCharacteristicWriteRequest(central, 10 + i, uplink, false, false, 0, new byte[] {1});
		}
		assertEquals(BluetoothLowEnergySocket.State.ESTABLISHED, socket.getState());
		// The 1001st write overflows the queue and closes the socket at once.
		remote.onCharacteristicWriteRequest(central, 2000, uplink, false, false, 0, new byte[] {1});
		assertEquals(BluetoothLowEnergySocket.State.CLOSED, socket.getState());
		// Ends the first connection before the same central connects again.
		shadowOf(server).notifyDisconnection(central);

		BluetoothLowEnergySocket second = connectRequest();
		// A disconnect before accept closes the pending socket and removes it from the requested
		// list.
		remote.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(BluetoothLowEnergySocket.State.CLOSED, second.getState());
		assertNull(ble.getConnectionRequestedSocketList());

		BluetoothLowEnergySocket third = connectRequest();
		// A failure status closes the socket even though the reported state is connected.
		remote.onConnectionStateChange(central, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTED);
		assertEquals(BluetoothLowEnergySocket.State.CLOSED, third.getState());
	}

	@Test
	public void ourHeaderIsReadFromTheRequestedOffset() {
		shadowOf(server).notifyConnection(central);
		BluetoothGattCharacteristic advertisement = characteristic(PERIPHERAL_ADVERTISEMENT_UUID);
		byte[] value = advertisement.getValue();
		remote.onCharacteristicReadRequest(central, 1, 22, advertisement);
		List<byte[]> responses = shadowOf(server).getResponses();
		// A read at offset 22 answers with the header bytes from that offset to the end.
		assertArrayEquals(Arrays.copyOfRange(value, 22, value.length), responses.get(responses.size() - 1));
	}
}
