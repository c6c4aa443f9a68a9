/*
 * Exercises BluetoothClassic by acting as the remote device on each link: bytes the code should
 * read are pushed into a socket's input feeder, and bytes it writes are read back from the output
 * sink. Every message on a link is a frame, a 2-byte big-endian length followed by the payload.
 * The first frame each side sends is an advertise: a length byte, the id, then a JSON attribute
 * object. Tests reach the listener threads and their server sockets by reflection so they can
 * connect peers to them. Each test builds a fresh BluetoothClassic on a set-up activity with the
 * radio enabled, and end() destructs it.
 */
package jp.obririx.peerlink.btc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import jp.obririx.Await;
import jp.obririx.MainActivity;
import jp.obririx.TestDevice;
import jp.obririx.standin.ShadowBluetoothDeviceExt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** The remote peers are played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {
	/**
	 * Both UUIDs go into every config() as the control and data connection UUIDs, and discover()
	 * builds its SDP answers from them.
	 */
	static final UUID CONTROL = UUID.fromString("a1b2c3d4-0000-1000-8000-00805f9b34fb");
	static final UUID DATA = UUID.fromString("a1b2c3d5-0000-1000-8000-00805f9b34fb");

	private MainActivity activity;
	private BluetoothAdapter adapter;
	private BluetoothClassic bt;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void end() {
		// A test that fails before constructing leaves bt null, hence the check.
		if (bt != null) bt.destruct();
	}

	static BluetoothClassic.Config config() {
		BluetoothClassic.Config config = new BluetoothClassic.Config();
		config.setServiceId("game");
		config.setId("me");
		config.setAttribute("ip", "192.0.2.1");
		config.setControlConnectionUuid(CONTROL.toString());
		config.setDataConnectionUuid(DATA.toString());
		return config;
	}

	/**
	 * Builds a link frame: the payload length as a big-endian short, then the payload;
	 * frame((byte) 4) gives {0, 1, 4}.
	 */
	static byte[] frame(byte... payload) {
		return ByteBuffer.allocate(2 + payload.length).putShort((short) payload.length).put(payload).array();
	}

	/**
	 * Builds an advertise payload: one byte with the id's length in bytes of the platform's
	 * default charset, then the id and the JSON. advertise("peer", "{}") gives 7 bytes, {4, 'p',
	 * 'e', 'e', 'r', '{', '}'}; a multi-byte id counts its bytes, not its characters.
	 */
	static byte[] advertise(String id, String json) {
		byte[] text = (id + json).getBytes();
		return ByteBuffer.allocate(1 + text.length).put((byte) id.getBytes().length).put(text).array();
	}

	static void feed(BluetoothSocket socket, byte[] bytes) throws IOException {
		// Bytes written here come out of the socket's input stream, so the code under test reads
		// them as if the remote device had sent them.
		OutputStream remote = shadowOf(socket).getInputStreamFeeder();
		remote.write(bytes);
		remote.flush();
	}

	/** Waits for a frame's header first: a pipe whose last writer thread has ended refuses a read. */
	static byte[] readFrame(BluetoothSocket socket) throws IOException {
		// The sink receives what the code under test writes to the socket's output stream.
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		Await.until(() -> {
			try {
				return sink.available() >= 2;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		DataInputStream remote = new DataInputStream(sink);
		byte[] payload = new byte[remote.readUnsignedShort()];
		remote.readFully(payload);
		return payload;
	}

	/**
	 * Reverses all 16 bytes: a1b2c3d5-0000-1000-8000-00805f9b34fb becomes
	 * fb349b5f-8000-0080-0010-0000d5c3b2a1.
	 */
	static UUID reversed(UUID uuid) {
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		ByteBuffer reversed = ByteBuffer.allocate(16);
		for (int i = 15; i >= 0; i--) reversed.put(bytes[i]);
		// flip() moves the position back to 0, so the two getLong calls read the reversed bytes
		// from the start.
		reversed.flip();
		return new UUID(reversed.getLong(), reversed.getLong());
	}

	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		// Idling the main looper runs the registered receivers before returning, so a state check
		// right after a broadcast sees their effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answerSdp(BluetoothDevice device, UUID... uuids) {
		Parcelable[] records = new Parcelable[uuids.length];
		for (int i = 0; i < uuids.length; i++) records[i] = new ParcelUuid(uuids[i]);
		// Plays the SDP reply that follows fetchUuidsWithSdp, listing the given UUIDs for the
		// device.
		broadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_UUID, records));
	}

	/** Runs the BluetoothSwitch that was started, and answers its system dialog. */
	private BluetoothSwitch answerSwitch(int expectedRequest, String expectedAction, int result) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expectedRequest, intent.getIntExtra(BluetoothSwitch.BLUETOOTH_SWITCH, -1));
		// The started intent carries the request code; launching BluetoothSwitch with it makes the
		// switch start the system dialog, whose result is then fed back to it.
		BluetoothSwitch bluetoothSwitch = Robolectric.buildActivity(BluetoothSwitch.class, intent).setup().get();
		ShadowActivity.IntentForResult dialog = shadowOf(bluetoothSwitch).getNextStartedActivityForResult();
		assertEquals(expectedAction, dialog.intent.getAction());
		shadowOf(bluetoothSwitch).receiveResult(dialog.intent, result, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bluetoothSwitch.isFinishing());
		return bluetoothSwitch;
	}

	/** Discovery of a peer offering both UUIDs (the data UUID in reversed byte order) and of one offering only the control UUID. */
	private BluetoothClassic.DeviceInfo discover(BluetoothDevice peer) throws IOException {
		BluetoothDevice stranger = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
		shadowOf(peer).setFetchUuidsWithSdpResult(true);
		shadowOf(stranger).setFetchUuidsWithSdpResult(true);
		assertTrue(bt.startDiscovery());
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		assertEquals(BluetoothClassic.DiscoveryState.ACTIVATED, bt.getDiscoveryState());
		// Each device is reported through a name-change broadcast while discovery runs.
		broadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
		broadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
		adapter.cancelDiscovery();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		ShadowBluetoothDeviceExt peerRadio = Shadow.extract(peer);
		// SDP fetches are answered one at a time, in whichever order they come. If the peer is
		// asked first, the first pass answers it and the second answers the stranger. If the
		// stranger is asked first, the first pass takes the else branch, and the second finds the
		// peer asked with no socket yet. The check on the peer's sockets keeps it from being
		// answered twice.
		for (int answered = 0; answered < 2; answered++) {
			final int count = answered;
			Await.until(() -> shadowOf(peer).getFetchUuidsWithSdpCount() + shadowOf(stranger).getFetchUuidsWithSdpCount() > count);
			if (shadowOf(peer).getFetchUuidsWithSdpCount() > 0 && peerRadio.sockets.isEmpty()) {
				answerSdp(peer, CONTROL, reversed(DATA));
				// A matching device gets an RFCOMM socket opened to it, and the advertise fed
				// there supplies the id and attributes that DeviceInfo reports.
				Await.until(() -> !peerRadio.sockets.isEmpty());
				feed(peerRadio.sockets.get(0), frame(advertise("peer", "{\"ip\":\"192.0.2.9\"}")));
			} else {
				answerSdp(stranger, CONTROL);
			}
		}
		// Exactly one device is kept: the stranger, which lacks the data UUID, is left out.
		Await.until(() -> bt.getDiscoveryState() == BluetoothClassic.DiscoveryState.INACTIVATED);
		List<BluetoothClassic.DeviceInfo> found = bt.getDetectedDeviceInfoList();
		assertEquals(1, found.size());
		return found.get(0);
	}

	@Test
	public void activationAsksToTurnTheRadioOnAndDestructStops() {
		// With the radio off, construction starts BluetoothSwitch to ask for it and stays
		// ACTIVATING until the answer comes.
		shadowOf(adapter).setEnabled(false);
		bt = new BluetoothClassic(config(), activity);
		assertEquals(BluetoothClassic.DeviceState.ACTIVATING, bt.getDeviceState());
		answerSwitch(BluetoothSwitch.BLUETOOTH_DEVICE_ON, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
		assertEquals(BluetoothClassic.DeviceState.ACTIVATED, bt.getDeviceState());
		bt.destruct();
		assertEquals(BluetoothClassic.DeviceState.UNSUPPORTED, bt.getDeviceState());

		bt = new BluetoothClassic(config(), activity);
		answerSwitch(BluetoothSwitch.BLUETOOTH_DEVICE_ON, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED);
		assertEquals(BluetoothClassic.DeviceState.INACTIVATED, bt.getDeviceState());
		// A refused request leaves the instance INACTIVATED. A later enable broadcast does not
		// change that, and discovery is refused.
		broadcast(new Intent(BluetoothClassic.BLUETOOTH_DEVICE_ENABLED));
		assertEquals(BluetoothClassic.DeviceState.INACTIVATED, bt.getDeviceState());
		assertFalse(bt.startDiscovery());
		bt.destruct();

		shadowOf(adapter).setEnabled(true);
		// Clears intents left by the earlier constructions, so the assertNull below sees only what
		// this construction started.
		shadowOf(activity).clearNextStartedActivities();
		bt = new BluetoothClassic(config(), activity);
		assertEquals(BluetoothClassic.DeviceState.ACTIVATED, bt.getDeviceState());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void discoveryListsPeersOfferingBothUuids() throws IOException {
		bt = new BluetoothClassic(config(), activity);
		BluetoothClassic.DeviceInfo peer = discover(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"));
		assertEquals("peer", peer.getId());
		assertEquals("192.0.2.9", peer.getAttribute().get("ip"));
		// A discovered peer that has not been connected reads OPEN.
		assertEquals(BluetoothClassic.ConnectionState.OPEN, bt.getConnectionState(peer));

		assertTrue(bt.startDiscovery());
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		assertTrue(bt.stopDiscovery());
		assertEquals(BluetoothClassic.DiscoveryState.INACTIVATED, bt.getDiscoveryState());
		// After stopDiscovery, getDetectedDeviceInfoList gives null.
		assertNull(bt.getDetectedDeviceInfoList());
	}

	@Test
	public void discoverableModeAdvertisesAndAcceptsAPeer() throws Exception {
		BluetoothClassic.Config config = config();
		// A multi-byte id checks that the advertise length byte counts bytes, not characters.
		config.setId("私");
		bt = new BluetoothClassic(config, activity);
		assertTrue(bt.startDiscoverableMode());
		assertEquals(BluetoothClassic.DiscoverableState.ACTIVATING, bt.getDiscoverableState());
		// For ACTION_REQUEST_DISCOVERABLE the result code is the granted discoverable time in
		// seconds, here 300. The state turns ACTIVATED only when the scan-mode change broadcast
		// below arrives.
		answerSwitch(2, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 300);
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE)
				.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
		assertEquals(BluetoothClassic.DiscoverableState.ACTIVATED, bt.getDiscoverableState());

		BluetoothDevice peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03");
		// The advertise thread's server socket answers each incoming link with our own advertise,
		// carrying the configured id and attributes.
		BluetoothServerSocket control = (BluetoothServerSocket) TestDevice.getField(TestDevice.getField(bt, "mAdvertiseThread"), "mSocket");
		assertArrayEquals(advertise("私", "{\"ip\":\"192.0.2.1\"}"), readFrame(shadowOf(control).deviceConnected(peer)));

		BluetoothServerSocket data = (BluetoothServerSocket) TestDevice.getField(TestDevice.getField(bt, "mListenThread"), "mSocket");
		BluetoothSocket link = shadowOf(data).deviceConnected(peer);
		feed(link, frame(advertise("peer", "{}")));
		AtomicReference<BluetoothClassic.DeviceInfo> accepted = new AtomicReference<>();
		// updateAndGet keeps the first non-null DeviceInfo, so accept() is not called again once a
		// peer has been taken.
		Await.until(() -> accepted.updateAndGet(info -> info != null ? info : bt.accept()) != null);
		BluetoothClassic.DeviceInfo info = accepted.get();
		assertEquals("peer", info.getId());
		// sent right after accept(), as the engine does, before the link reads ESTABLISHED
		assertTrue(bt.send(info, new byte[1500]));
		Await.until(() -> bt.getConnectionState(info) == BluetoothClassic.ConnectionState.ESTABLISHED);

		// Payloads must hold 1 to 1500 bytes: the empty and 1501-byte sends are refused, and only
		// the 1500-byte frame reaches the link.
		assertFalse(bt.send(info, new byte[0]));
		assertFalse(bt.send(info, new byte[1501]));
		assertEquals(1500, readFrame(link).length);

		// two frames joined in one read, then one frame split across two
		ByteBuffer joined = ByteBuffer.allocate(7).put(frame((byte) 4)).put(frame((byte) 5, (byte) 6));
		// frame(4) is 3 bytes and frame(5, 6) is 4, so the 7 bytes carry two whole frames, and
		// recv gives each in turn.
		feed(link, joined.array());
		Await.until(() -> bt.recv(info) != null);
		Await.until(() -> bt.recv(info) != null);
		byte[] split = frame((byte) 7, (byte) 8, (byte) 9);
		// The first read holds the 2-byte header and 1 of the 3 payload bytes, so recv stays null
		// until the last 2 bytes arrive.
		feed(link, new byte[] {split[0], split[1], split[2]});
		Thread.sleep(50);
		assertNull(bt.recv(info));
		feed(link, new byte[] {split[3], split[4]});
		AtomicReference<byte[]> received = new AtomicReference<>();
		Await.until(() -> received.updateAndGet(r -> r != null ? r : bt.recv(info)) != null);
		assertArrayEquals(new byte[] {7, 8, 9}, received.get());

		assertTrue(bt.close(info));
		// An accepted peer reads CLOSED after close(), while a dialled, discovered peer returns to
		// OPEN.
		assertEquals(BluetoothClassic.ConnectionState.CLOSED, bt.getConnectionState(info));
		assertTrue(bt.stopDiscoverableMode());
	}

	@Test
	public void refusedDiscoverableRequestAndBadAdvertisesAreRefused() throws Exception {
		bt = new BluetoothClassic(config(), activity);
		assertTrue(bt.startDiscoverableMode());
		BluetoothServerSocket data = (BluetoothServerSocket) TestDevice.getField(TestDevice.getField(bt, "mListenThread"), "mSocket");
		BluetoothDevice peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:04");

		// an id length past the bytes, then an attribute that is no JSON: each link is taken and refused
		Queue<?> accepted = (Queue<?>) TestDevice.getField(TestDevice.getField(bt, "mListenThread"), "mAcceptedQueue");
		// frame(5, 'p') claims a 5-byte id with only 1 byte after it; the second payload is "p{not
		// json".
		for (byte[] bad : new byte[][] {frame((byte) 5, (byte) 'p'), frame(advertise("p", "{not json"))}) {
			feed(shadowOf(data).deviceConnected(peer), bad);
			Await.until(() -> !accepted.isEmpty());
			assertNull(bt.accept());
			// accept() takes the bad link out of the queue and gives null, leaving the queue empty
			// for the next case.
			assertTrue(accepted.isEmpty());
		}

		// The discoverable request started by startDiscoverableMode is answered only now, after
		// the links above. Refusing it ends discoverable mode and clears the listen thread.
		answerSwitch(2, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_CANCELED);
		assertEquals(BluetoothClassic.DiscoverableState.INACTIVATED, bt.getDiscoverableState());
		assertNull(TestDevice.getField(bt, "mListenThread"));
	}

	@Test
	public void connectSendsOurAdvertiseAndCarriesFrames() throws Exception {
		bt = new BluetoothClassic(config(), activity);
		BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:05");
		BluetoothClassic.DeviceInfo peer = discover(device);
		ShadowBluetoothDeviceExt peerRadio = Shadow.extract(device);
		// A held connect blocks until unblockConnect, which keeps the state at CONNECTING for the
		// checks below. The flag stays set, so the redial later must be unblocked too.
		peerRadio.holdConnects = true;

		assertTrue(bt.connect(peer));
		// A second connect while one is pending is refused.
		assertFalse(bt.connect(peer));
		BluetoothSocket link = peerRadio.sockets.get(peerRadio.sockets.size() - 1);
		assertEquals(BluetoothClassic.ConnectionState.CONNECTING, bt.getConnectionState(peer));

		// another peer's link waits while our connect is pending
		assertTrue(bt.startDiscoverableMode());
		Object listener = TestDevice.getField(bt, "mListenThread");
		feed(shadowOf((BluetoothServerSocket) TestDevice.getField(listener, "mSocket")).deviceConnected(adapter.getRemoteDevice("AA:BB:CC:DD:EE:06")),
				frame(advertise("other", "{}")));
		Await.until(() -> !((Queue<?>) TestDevice.getField(listener, "mAcceptedQueue")).isEmpty());
		assertNull(bt.accept());
		shadowOf(link).unblockConnect();
		// Once connected, our advertise is the first frame on the link, with id "me" and the
		// configured ip.
		assertArrayEquals(advertise("me", "{\"ip\":\"192.0.2.1\"}"), readFrame(link));
		Await.until(() -> bt.getConnectionState(peer) == BluetoothClassic.ConnectionState.ESTABLISHED);

		assertTrue(bt.send(peer, new byte[] {1, 2}));
		assertArrayEquals(new byte[] {1, 2}, readFrame(link));
		feed(link, frame((byte) 3));
		AtomicReference<byte[]> received = new AtomicReference<>();
		Await.until(() -> received.updateAndGet(r -> r != null ? r : bt.recv(peer)) != null);
		assertArrayEquals(new byte[] {3}, received.get());

		assertTrue(bt.close(peer));
		assertEquals(BluetoothClassic.ConnectionState.OPEN, bt.getConnectionState(peer));

		// close() leaves nothing behind: the same instance dials again and carries a frame.
		assertTrue(bt.connect(peer));
		BluetoothSocket again = peerRadio.sockets.get(peerRadio.sockets.size() - 1);
		shadowOf(again).unblockConnect();
		// Drains our advertise so the next readFrame sees the data frame.
		readFrame(again);
		Await.until(() -> bt.getConnectionState(peer) == BluetoothClassic.ConnectionState.ESTABLISHED);
		assertTrue(bt.send(peer, new byte[] {4}));
		assertArrayEquals(new byte[] {4}, readFrame(again));
	}

	@Test
	public void advertiseTooLongForOneFrameEndsTheConnect() throws Exception {
		BluetoothClassic.Config config = config();
		// A 1500-character attribute makes the advertise payload (id byte, id and JSON) longer
		// than the 1500 bytes one frame may carry.
		config.setAttribute("note", new String(new char[1500]).replace('\0', 'x'));
		bt = new BluetoothClassic(config, activity);
		BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:07");
		BluetoothClassic.DeviceInfo peer = discover(device);
		ShadowBluetoothDeviceExt peerRadio = Shadow.extract(device);
		assertTrue(bt.connect(peer));
		BluetoothSocket link = peerRadio.sockets.get(peerRadio.sockets.size() - 1);
		// The connect is dropped: the state goes back to OPEN and the socket reads not connected.
		Await.until(() -> bt.getConnectionState(peer) == BluetoothClassic.ConnectionState.OPEN);
		assertFalse(link.isConnected());
	}
}
