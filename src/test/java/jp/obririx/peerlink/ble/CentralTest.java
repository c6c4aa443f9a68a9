/*
 * Tests the central role. BluetoothLowEnergy scans, and each remote peripheral is played by a
 * BluetoothGattService carrying an AdvertisementHeader, fed in through Robolectric's scanner and
 * GATT shadows. A scan result makes the code open a GATT connection, which answer completes by
 * making the service discoverable and reporting the connection; a peer with the same service id
 * then shows up in the detected list. Connecting a socket needs a second scan result of the same
 * device and a second GATT connection, at index 1. Data goes out as GATT writes and comes in
 * through onCharacteristicChanged on the downlink.
 */
package jp.obririx.peerlink.ble;

import static jp.obririx.peerlink.ble.BleTestDevice.CENTRAL_ADVERTISEMENT_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.CONFIG_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.DOWNLINK_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.PERIPHERAL_ADVERTISEMENT_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.SERVICE_UUID;
import static jp.obririx.peerlink.ble.BleTestDevice.UPLINK_UUID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.obririx.Await;
import jp.obririx.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The remote peripherals are played through Robolectric's GATT shadows. */
@RunWith(RobolectricTestRunner.class)
public class CentralTest {
	private BluetoothLowEnergy ble;
	private BluetoothLeScanner scanner;

	@Before
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ble = BleTestDevice.activate(activity, "me");
		// This is the same adapter whose radio activate turned on.
		scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
	}

	@After
	public void end() {
		// Runs after every test, including failed ones.
		ble.destruct();
	}

	/** The GATT service of a remote peripheral whose advertisement header has this service id. */
	static BluetoothGattService remoteService(UUID peerUuid, String serviceId) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic advertisement = new BluetoothGattCharacteristic(UUID.fromString(PERIPHERAL_ADVERTISEMENT_UUID),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		// The header's service id decides whether the central accepts the peer. The third test
		// gives one peer "other game", and that peer is dropped.
		advertisement.setValue(new AdvertisementHeader(peerUuid, serviceId, "peer", Collections.singletonMap("ip", "192.0.2.3")).serialize());
		advertisement.addDescriptor(new BluetoothGattDescriptor(peerUuid, 0));
		BluetoothGattCharacteristic downlink = new BluetoothGattCharacteristic(UUID.fromString(DOWNLINK_UUID),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// The config descriptor lets the central turn on downlink notifications.
		downlink.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CONFIG_UUID), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(advertisement);
		// The central writes its own header here, and the first test reads it back from this
		// characteristic.
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(CENTRAL_ADVERTISEMENT_UUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(UPLINK_UUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(downlink);
		return service;
	}

	/** A scan result of a device advertising the service UUID. */
	static ScanResult advertising(BluetoothDevice device) {
		UUID uuid = UUID.fromString(SERVICE_UUID);
		// Holds 18 bytes: length byte 17 (the type byte plus 16 UUID bytes), then the type, then
		// the UUID.
		ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		// Type 0x07 is the complete list of 128-bit service UUIDs. Writing the least significant
		// half first in little-endian order stores the UUID's 16 bytes fully reversed, as the
		// record parser expects.
		record.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
	}

	private ScanCallback scanning() {
		// startScan registers its callback asynchronously, so this waits until the scanner holds
		// one and returns it.
		assertTrue(ble.startScan());
		Await.until(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
		return shadowOf(scanner).getScanCallbacks().iterator().next();
	}

	private void awaitNextScanStart() {
		// Waiting for the callbacks to empty and then fill again spans one full scan cycle: stop,
		// then restart.
		Await.until(() -> shadowOf(scanner).getScanCallbacks().isEmpty());
		Await.until(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
	}

	/** The remote peripheral answers the GATT connection that the central's scan of it opened. */
	private BluetoothGatt answer(BluetoothDevice device, int connection, BluetoothGattService service) {
		// connectGatt runs asynchronously. This waits for the code's connection with this 0-based
		// index on the device, for example a second GATT object when connection is 1.
		Await.until(() -> shadowOf(device).getBluetoothGatts().size() > connection);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(connection);
		shadowOf(gatt).addDiscoverableService(service);
		// Allowing notifications on the downlink lets the code's subscription succeed.
		shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(UUID.fromString(DOWNLINK_UUID)));
		shadowOf(gatt).notifyConnection(device.getAddress());
		return gatt;
	}

	@Test
	public void scanDetectsConnectsAndCarriesDataBothWays() {
		ScanCallback callback = scanning();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("22:33:44:55:66:77");
		UUID peerUuid = UUID.randomUUID();
		BluetoothGattService service = remoteService(peerUuid, "game");

		// The first scan result makes the central connect and read the peer's header.
		callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, advertising(device));
		answer(device, 0, service);
		Await.until(() -> ble.getDetectedSocketList() != null);
		BluetoothLowEnergySocket socket = ble.getDetectedSocketList().get(0);
		assertEquals("peer", socket.getPeerInfo().getId());
		assertEquals(peerUuid, socket.getPeerInfo().getUuid());

		// connect alone does not establish the link. Another scan result of the device opens the
		// second connection.
		assertTrue(socket.connect());
		callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, advertising(device));
		BluetoothGatt gatt = answer(device, 1, service);
		Await.until(() -> socket.getState() == BluetoothLowEnergySocket.State.ESTABLISHED);
		// The central wrote its own header into the central advertisement characteristic during
		// the connection.
		AdvertisementHeader ours = new AdvertisementHeader(service.getCharacteristic(UUID.fromString(CENTRAL_ADVERTISEMENT_UUID)).getValue());
		assertEquals("me", ours.getId());

		// Empty and 510-byte payloads are refused.
		assertFalse(socket.send(new byte[0]));
		assertFalse(socket.send(new byte[510]));
		assertTrue(socket.send(new byte[] {1, 2}));
		assertTrue(socket.send(new byte[] {3}));
		// The latest written bytes show that the last send reached the GATT write.
		assertArrayEquals(new byte[] {3}, shadowOf(gatt).getLatestWrittenBytes());

		BluetoothGattCharacteristic downlink = service.getCharacteristic(UUID.fromString(DOWNLINK_UUID));
		downlink.setValue(new byte[] {4, 5});
		// Plays a notification arriving on the downlink.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, downlink);
		assertArrayEquals(new byte[] {4, 5}, socket.recv());
		// recv returns null once no message is queued.
		assertNull(socket.recv());

		socket.close();
		Await.until(() -> socket.getState() == BluetoothLowEnergySocket.State.CLOSED);
		// Scanning is still active after the socket closed, so stopScan returns true.
		assertTrue(ble.stopScan());
		assertEquals(Central.ScanState.INACTIVATED, ble.getScanState());
	}

	@Test
	public void closeThatTheRemoteNeverAnswersStillEnds() {
		ScanCallback callback = scanning();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("22:33:44:55:66:88");
		BluetoothGattService service = remoteService(UUID.randomUUID(), "game");
		callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, advertising(device));
		answer(device, 0, service);
		Await.until(() -> ble.getDetectedSocketList() != null);
		BluetoothLowEnergySocket socket = ble.getDetectedSocketList().get(0);
		assertTrue(socket.connect());
		callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, advertising(device));
		BluetoothGatt gatt = answer(device, 1, service);
		Await.until(() -> socket.getState() == BluetoothLowEnergySocket.State.ESTABLISHED);

		// An empty callback means the disconnect never reaches the code, yet close must still
		// reach CLOSED.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
		socket.close();
		Await.until(() -> socket.getState() == BluetoothLowEnergySocket.State.CLOSED);
	}

	@Test
	public void anotherServiceIsRefusedAndADetectedPeerExpiresAfterTwoScans() {
		ScanCallback callback = scanning();
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("33:44:55:66:77:88");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("22:33:44:55:66:77");
		callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, advertising(other));
		callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, advertising(device));
		// The peer answering with "other game" is refused and never listed.
		answer(other, 0, remoteService(UUID.randomUUID(), "other game"));
		answer(device, 0, remoteService(UUID.randomUUID(), "game"));
		Await.until(() -> ble.getDetectedSocketList() != null);
		List<BluetoothLowEnergySocket> list = ble.getDetectedSocketList();
		assertEquals(1, list.size());
		assertEquals("peer", list.get(0).getPeerInfo().getId());

		// each scan cycle counts the detected entry once, just before the scanner starts again
		awaitNextScanStart();
		// After one cycle with no new scan result the peer is still listed. After a second cycle
		// it is gone, and the list is null rather than empty.
		assertEquals(1, ble.getDetectedSocketList().size());
		awaitNextScanStart();
		assertNull(ble.getDetectedSocketList());
	}

	/**
	 * A short alias for the callback type used by every onScanResult call above.
	 */
	static final int ScanSettings_CALLBACK_TYPE_ALL_MATCHES = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
}
