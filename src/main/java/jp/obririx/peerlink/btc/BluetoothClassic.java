/*
 * Finds peers of one service over Bluetooth Classic RFCOMM, swaps a short advertisement of id and
 * optional JSON attributes with them, and carries length-prefixed datagrams over one data link.
 * After the adapter inquiry ends, a ScanThread fetches SDP UUIDs of reported devices and reads the
 * advertisement from devices offering both configured UUIDs into mFoundNodes. In discoverable mode
 * one thread serves advertisements on the control UUID and another queues incoming data
 * connections for accept(). A successful connect() or accept() creates a controller whose send and
 * receive threads join bounded queues to the socket; a BroadcastReceiver moves the state fields.
 */
package jp.obririx.peerlink.btc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.obririx.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written from the caller's thread, from the main thread where Receiver runs,
 * and from the worker threads; locks guard mFoundNodes, the scan's device set and the receive
 * queue.
 */
public class BluetoothClassic {
    /**
     * App-local broadcast actions handled by Receiver through LocalBroadcastManager: the device
     * actions set mDeviceState to ACTIVATED or INACTIVATED, and the discoverable-disabled action
     * stops the server threads, while the discoverable-enabled action changes no state.
     */
    static final String BLUETOOTH_DEVICE_ENABLED =
        "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_ENABLED";
    static final String BLUETOOTH_DEVICE_DISABLED =
        "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_DISABLED";
    static final String BLUETOOTH_DISCOVERABLE_MODE_ENABLED =
        "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_ENABLED";
    static final String BLUETOOTH_DISCOVERABLE_MODE_DISABLED =
        "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_DISABLED";

    /**
     * Capacity of the buffer sendAdvertise writes into; a length byte, the id and the attribute
     * JSON that together exceed 1500 bytes overflow it, and the advertisement is refused.
     */
    static private final int MAX_ADVERTISE_DATA_LENGTH = 1500;
    /**
     * Largest payload send() accepts. With the 2-byte frame header a 1500-byte payload becomes
     * 1502 bytes, which fits the 2048-byte receive buffer of the peer's DatagramBluetoothSocket.
     */
    static private final int MAX_DATA_LENGTH = 1500;
    /**
     * Size of each DatagramBluetoothSocket receive buffer; a whole frame must fit in it, so a
     * frame can carry at most 2046 payload bytes before recv() treats a full buffer as a protocol
     * violation.
     */
    static private final int BUFFER_LENGTH = 2048;

    /**
     * Delay after which the scan's scheduled task closes a control socket whose connect() has not
     * returned, making that blocking connect fail.
     */
    static private final int CONNECTION_TIMEOUT_MS = 3000;
    /**
     * Capacity of the send queue, where offer() fails once 100 frames wait, and the count at which
     * RecvThread stops moving frames into the receive queue.
     */
    static private final int MAX_QUEUE_SIZE = 100;

    // private data members
    private Config                       mConfig;
    /**
     * Context used to register the system receiver and to start the BluetoothSwitch activity that
     * asks for Bluetooth or discoverability.
     */
    private Activity                     mActivity;

    /**
     * Null on hardware without Bluetooth and after destruct(); the start methods return false
     * while it is null.
     */
    private BluetoothAdapter             mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private Receiver                     mReceiver;

    /**
     * Set by the constructor and by Receiver; discovery and discoverable mode start only in
     * ACTIVATED.
     */
    private DeviceState                  mDeviceState = DeviceState.UNSUPPORTED;
    private DiscoveryState               mDiscoveryState = DiscoveryState.INACTIVATED;
    private DiscoverableState            mDiscoverableState = DiscoverableState.INACTIVATED;
    /**
     * Peers whose advertisement the scan has read. ScanThread adds entries while caller threads
     * read and clear them, so every access synchronizes on this set.
     */
    private final Set<DeviceInfo>        mFoundNodes = new HashSet<DeviceInfo>();

    /**
     * Created when the inquiry starts and started when it finishes; in between, Receiver forwards
     * device and UUID broadcasts to it.
     */
    private ScanThread                   mScanThread;
    private AdvertiseThread              mAdvertiseThread;
    private ListenThread                 mListenThread;

    /**
     * At most one outgoing attempt and one established link exist; connect() refuses while either
     * reference is set, and close() clears them.
     */
    private ConnectThread                mConnectThread;
    private ConnectionThreadController   mConnectionThreadController;

    //
    // public methods
    //

    // Throwable(IllegalArgumentException)
    public BluetoothClassic(Config config, Activity activity) throws IllegalArgumentException {
        mConfig   = config;
        mActivity = activity;

        // Check config
        if(!mConfig.isValid()) {
            Logger.d("BluetoothClassic", "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }

        // Check activity
        if(mActivity == null) {
            Logger.d("BluetoothClassic", "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }

        // Without an adapter no receiver is registered and the state stays UNSUPPORTED, so every
        // start method later returns false.
        if(mBluetoothAdapter == null) {
            mDeviceState = DeviceState.UNSUPPORTED; // Illegal state.
        } else {
            // Registration with both broadcast sources happens inside the Receiver constructor;
            // destruct() undoes it.
            mReceiver = new Receiver();
            // A disabled adapter leads to enableBluetooth(), which leaves the state at ACTIVATING;
            // ACTIVATED follows only when the BLUETOOTH_DEVICE_ENABLED action arrives.
            if(!mBluetoothAdapter.isEnabled()) {
                mDeviceState = DeviceState.INACTIVATED;
                enableBluetooth();
            } else {
                mDeviceState = DeviceState.ACTIVATED;
            }
        }
    }

    /**
     * Unregisters the receiver first so no broadcast can start a scan or change state during
     * teardown, then stops the server threads, the scan, the connect attempt and the link. Each
     * thread's cancel() joins it, so this call waits for those threads to end. The adapter
     * reference is dropped, so the object cannot be started again.
     */
    public void destruct() {
        // Destruct receiver
        if(mReceiver != null) {
            mReceiver.destruct();
            mReceiver = null;
        }

        // Stop discoverable mode, and release all resources.
        // Not check return value to release resources.
        if(!stopDiscoverableMode()) {
            // stopDiscoverableMode() returns false when the state is INACTIVATED or no thread
            // exists; the threads are cancelled directly so any left behind in an inactive state
            // still end.
            if(mAdvertiseThread != null) {
                mAdvertiseThread.cancel();
                mAdvertiseThread = null;
            }
            if(mListenThread != null) {
                mListenThread.cancel();
                mListenThread = null;
            }
        }

        // Stop discovery, and release all resources.
        // Not check return value to release resources.
        if(!stopDiscovery()) {
            // stopDiscovery() returns false when the state is already INACTIVATED, which
            // ScanThread.run sets itself at its end; the scan thread reference can still be set
            // then and is cancelled and joined here.
            if(mScanThread != null) {
                mScanThread.cancel();
                mScanThread = null;
            }
        }

        if(mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if(mConnectionThreadController != null) {
            mConnectionThreadController.cancel();
            mConnectionThreadController = null;
        }

        if(mBluetoothAdapter != null) {
            if(mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            mBluetoothAdapter = null;
        }

        synchronized(mFoundNodes) {
            mFoundNodes.clear();
        }

        // Set to initial state
        mDeviceState        = DeviceState.UNSUPPORTED;
        mDiscoveryState     = DiscoveryState.INACTIVATED;
        mDiscoverableState  = DiscoverableState.INACTIVATED;
    }

    public DeviceState getDeviceState() {
        return mDeviceState;
    }

    /**
     * Starts the adapter inquiry and returns true without waiting for it; the state then moves to
     * ACTIVATING, to ACTIVATED on ACTION_DISCOVERY_STARTED, and back to INACTIVATED when
     * ScanThread finishes. Returns false unless discovery is INACTIVATED, an adapter exists and
     * the device is ACTIVATED.
     */
    public boolean startDiscovery() {
        if(mDiscoveryState != DiscoveryState.INACTIVATED
            || mBluetoothAdapter == null
            || mDeviceState != DeviceState.ACTIVATED) {
            return false;
        }

        // Not check return value. (Because not be able to call startDiscovery())
        stopDiscovery();

        // If Bluetooth device is in discovery mode, cancel it.
        // If failed to cancel discovery, can not call startDiscovery().
        if(mBluetoothAdapter.isDiscovering()) {
            if(!mBluetoothAdapter.cancelDiscovery()) {
                // Failed to cancelDiscovery().
                return false;
            }
        }

        if(!mBluetoothAdapter.startDiscovery()) {
            return false;
        }

        // Clear already detected nodes.
        synchronized(mFoundNodes) {
            // Earlier results are dropped only once the new inquiry has been accepted, so a failed
            // start keeps them.
            mFoundNodes.clear();
        }

        // ACTIVATING is what Receiver requires on ACTION_DISCOVERY_STARTED; in any other state it
        // logs an error and creates no scan thread.
        mDiscoveryState = DiscoveryState.ACTIVATING;
        return true;
    }

    /**
     * Moves to INACTIVATING before anything can fail, so when the adapter is gone or
     * cancelDiscovery() fails the state stays INACTIVATING and startDiscovery() refuses until a
     * later call succeeds. Returns false at once when already INACTIVATED.
     */
    public boolean stopDiscovery() {
        if(mDiscoveryState == DiscoveryState.INACTIVATED) {
            return false;
        }

        mDiscoveryState = DiscoveryState.INACTIVATING;

        if(mBluetoothAdapter == null) {
            // Bluetooth adapter is not available now.
            return false;
        }

        // cancel() interrupts and joins the scan thread, so this waits for a UUID wait or a
        // control connection in progress to end.
        if(mScanThread != null) {
            mScanThread.cancel();
            mScanThread = null;
        }

        if(mBluetoothAdapter.isDiscovering()) {
            if(!mBluetoothAdapter.cancelDiscovery()) {
                // Failed to cancelDiscovery().
                return false;
            }
        }

        // Clear already detected nodes.
        synchronized(mFoundNodes) {
            mFoundNodes.clear();
        }
        mDiscoveryState = DiscoveryState.INACTIVATED;
        return true;
    }

    public DiscoveryState getDiscoveryState() {
        return mDiscoveryState;
    }

    /**
     * Builds the server threads before asking for discoverability, so peers that find this device
     * can connect at once. If the adapter is already connectable and discoverable the state
     * becomes ACTIVATED here; otherwise the BluetoothSwitch activity is started and
     * ACTION_SCAN_MODE_CHANGED completes the move from ACTIVATING.
     */
    public boolean startDiscoverableMode() {
        if(mDiscoverableState != DiscoverableState.INACTIVATED
            || mBluetoothAdapter == null
            || mDeviceState != DeviceState.ACTIVATED) {
            return false;
        }

        // Set advertise SDP records
        if(!startDiscoverableThread()) {
            Logger.e("BluetoothClassic", "Failed to startDiscoverableThread()");
            return false;
        }

        // Already in discoverable mode.
        if(mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Logger.d("BluetoothClassic", "Bluetooth discoverable mode already enabled.");
            mDiscoverableState = DiscoverableState.ACTIVATED;
            return true;
        }

        // Pop up bluetooth discoverable mode activate dialog.
        final Intent intent = new Intent(mActivity, BluetoothSwitch.class);
        intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DISCOVERABLE);
        mActivity.startActivity(intent);

        // jump to BluetoothAdapter.ACTION_SCAN_MODE_CHANGED event
        mDiscoverableState = DiscoverableState.ACTIVATING;
        return true;
    }

    /**
     * Returns false and keeps the state when no server thread exists; otherwise both are cancelled
     * and joined before the state becomes INACTIVATED.
     */
    public boolean stopDiscoverableMode() {
        if(mDiscoverableState == DiscoverableState.INACTIVATED || mBluetoothAdapter == null) {
            return false;
        }

        if(!stopDiscoverableThread()) {
            return false;
        }

        mDiscoverableState = DiscoverableState.INACTIVATED;
        return true;
    }

    public DiscoverableState getDiscoverableState() {
        return mDiscoverableState;
    }

    /**
     * Returns a copy taken under the set's lock, so later scans do not change it. addAll() reports
     * false when nothing was added, so an empty result comes back as null rather than as an empty
     * list.
     */
    public List<DeviceInfo> getDetectedDeviceInfoList() {
        List<DeviceInfo> nodeList = new ArrayList<DeviceInfo>();

        synchronized(mFoundNodes) {
            if(!nodeList.addAll(mFoundNodes)) {
                nodeList = null;
            }
        }

        return nodeList;
    }

    /**
     * Starts one outgoing data connection on ConnectThread and returns true once that thread runs;
     * the link exists only after the thread has connected and sent this side's advertisement,
     * which getConnectionState() shows. mConnectThread stays set after the thread ends, so another
     * connect() needs close() on that device first.
     */
    public boolean connect(DeviceInfo device) {
        if(mConnectThread != null || mConnectionThreadController != null) {
            return false;
        }

        try {
            mConnectThread = new ConnectThread(device.getDevice());
            mConnectThread.start();
        } catch (IOException e) {
            Logger.e("BluetoothClassic", "Unknown error.");
            return false;
        }
        return true;
    }

    public DeviceInfo accept() {
        // Null outside discoverable mode; otherwise ListenThread.accept() returns at most one peer
        // per call.
        return (mListenThread == null) ? null : mListenThread.accept();
    }

    public boolean close(DeviceInfo device) {
        if(device == null) {
            return false;
        }

        boolean retval = false;

        // The same device can match both the attempt and the link, and both are then cancelled.
        // Both matches are decided first: cancelling the attempt closes the socket that the link
        // wraps, and the link then no longer names its device.
        boolean linkMatches = mConnectionThreadController != null
          && device.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice());
        if(mConnectThread != null && device.getDevice().equals(mConnectThread.mSocket.getRemoteDevice())) {
            mConnectThread.cancel();
            mConnectThread = null;
            retval = true;
        }

        if(linkMatches) {
            mConnectionThreadController.cancel();
            mConnectionThreadController = null;
            retval = true;
        }
        // True when the attempt, the link, or both matched the device.
        return retval;
    }

    /**
     * Checks the link before the attempt, so a device counts as ESTABLISHED once its controller
     * threads run even though mConnectThread may still be set. OPEN means the last scan read the
     * device's advertisement and neither a live attempt nor a live link matches it; a null
     * argument gives CLOSED.
     */
    public ConnectionState getConnectionState(DeviceInfo deviceInfo) {
        if(deviceInfo == null) {
            return ConnectionState.CLOSED;
        }

        if(mConnectionThreadController != null
            && mConnectionThreadController.isAlive()
            && deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
            return ConnectionState.ESTABLISHED;
        }

        if(mConnectThread != null
            && mConnectThread.isAlive()
            && deviceInfo.getDevice().equals(mConnectThread.mSocket.getRemoteDevice())) {
            return ConnectionState.CONNECTING;
        }

        synchronized(mFoundNodes) {
            if(mFoundNodes.contains(deviceInfo)) {
                return ConnectionState.OPEN;
            }
        }

        return ConnectionState.CLOSED;
    }

    /**
     * Queues the payload for SendThread and returns without sending; false when there is no live
     * link to that device, the payload is empty or above 1500 bytes, or 100 frames already wait.
     * The queue holds the caller's array itself, copied only when SendThread frames it, so
     * changing the array before then changes what is sent.
     */
    public boolean send(DeviceInfo device, byte[] bytes) {
        if(mConnectionThreadController != null
            && mConnectionThreadController.isAlive()
            && device != null
            && device.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())
            && bytes != null
            && bytes.length != 0
            && bytes.length <= MAX_DATA_LENGTH) {
            return mConnectionThreadController.mSendQueue.offer(bytes);
        } else {
            return false;
        }
    }

    /**
     * Returns the oldest received payload, or null, without waiting. The lock is the one
     * RecvThread holds while adding, since ArrayDeque is not thread-safe.
     */
    public byte[] recv(DeviceInfo device) {
        if(mConnectionThreadController != null
            && mConnectionThreadController.isAlive()
            && device != null
            && device.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
            synchronized(mConnectionThreadController.mRecvQueue) {
                return mConnectionThreadController.mRecvQueue.poll();
            }
        } else {
            return null;
        }
    }

    //
    // private methods
    //
    private void enableBluetooth() {
        // Acts only from INACTIVATED, so the enabling activity is started once until the state
        // changes again.
        if(mDeviceState != DeviceState.INACTIVATED) {
            return;
        }

        // Pop up bluetooth activate dialog.
        final Intent intent = new Intent(mActivity, BluetoothSwitch.class);
        intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
        mActivity.startActivity(intent);

        // jump to BLUETOOTH_DEVICE_ENABLED event.
        mDeviceState = DeviceState.ACTIVATING;
    }

    /**
     * Refuses only when both threads are still alive; otherwise a new pair replaces the
     * references. Each constructor opens its server socket, so the control UUID record and the
     * data UUID record are registered with SDP under the service id before either run() starts.
     */
    private boolean startDiscoverableThread() {
        AdvertiseThread advertiseThread = mAdvertiseThread;
        ListenThread listenThread = mListenThread;

        if((advertiseThread != null && advertiseThread.isAlive())
            && (listenThread != null && listenThread.isAlive())) {
            return false;
        }

        advertiseThread = null;
        listenThread = null;

        try {
            advertiseThread = new AdvertiseThread();
            advertiseThread.start();
            listenThread = new ListenThread();
            listenThread.start();
        } catch (IOException e) {
            Logger.e("BluetoothClassic", "Unknown error.");
        }

        // Set to member variables.
        mAdvertiseThread = advertiseThread;
        mListenThread = listenThread;

        return true;
    }
    private boolean stopDiscoverableThread() {
        if(mAdvertiseThread == null && mListenThread == null) {
            return false;
        }

        if(mAdvertiseThread != null) {
            mAdvertiseThread.cancel();
            mAdvertiseThread = null;
        }
        if(mListenThread != null) {
            mListenThread.cancel();
            mListenThread = null;
        }

        return true;
    }

    /**
     * Sends one frame: a length byte, the id bytes in the platform's default charset, then the
     * attribute map as JSON text when a map exists, with no separator because the frame length
     * bounds the JSON. Example: id "ab" with attribute k=v gives 0x02, 'a', 'b' and {"k":"v"}, 12
     * bytes, which DatagramBluetoothSocket sends as 14 bytes with its length header.
     */
    private boolean sendAdvertise(DatagramBluetoothSocket socket) {
        try {
            ByteBuffer bbuf = ByteBuffer.allocate(MAX_ADVERTISE_DATA_LENGTH);

            // Create advertise data
            {
                final int idLength = mConfig.getId().getBytes().length;
                // The length has to fit in the single leading byte, so ids longer than 255 bytes
                // are refused.
                if(idLength > 255) {
                    Logger.e("BluetoothClassic", "Unknown error.");
                    return false;
                }

                // The mask keeps the low 8 bits; with the check above the byte holds id lengths up
                // to 255, which recvAdvertise reads back unsigned.
                bbuf.put((byte)(idLength & 0xFF));
                bbuf.put(mConfig.getId().getBytes());

                // write attribute if it exists.
                final Map<String, String> attribute = mConfig.getAttribute();
                if(attribute != null) {
                    // JSONObject escapes keys and values, and recvAdvertise rebuilds the map by
                    // reading every key with getString.
                    bbuf.put(new JSONObject(attribute).toString().getBytes());
                }
            }

            if(!bbuf.hasArray()) {
                Logger.e("BluetoothClassic", "Unknown error.");
                return false;
            } else if(bbuf.position() > MAX_ADVERTISE_DATA_LENGTH) {
                Logger.e("BluetoothClassic", "Invalid advertise data.");
                return false;
            }

            // The buffer has room for 1500 bytes; copyOfRange keeps only the bytes written so far,
            // so no trailing zeros are sent.
            if(!socket.send(Arrays.copyOfRange(bbuf.array(), 0, bbuf.position()))) {
                Logger.e("BluetoothClassic", "Failed to send advertise.");
                return false;
            }

            return true;
        } catch (BufferOverflowException e) {
            // The advertise does not fit into one frame.
            Logger.e("BluetoothClassic", "Invalid advertise data.");
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Polls the non-blocking recv() until a frame arrives, sleeping the smaller of the advertise
     * timeout and 100 ms between empty polls. It gives up with null when the socket is no longer
     * connected or the timeout has passed since entry; with the default 1000 ms that is about ten
     * empty polls, and a timeout of 0 or less returns null on the first empty poll.
     */
    private DeviceInfo recvAdvertise(DatagramBluetoothSocket socket) {
        // recv advertisement
        final long baseTime = System.currentTimeMillis();
        while(true) {
            final byte[] recvBytes = socket.recv();
            if(recvBytes == null || recvBytes.length == 0) {
                if(socket.isConnected()) {
                    try {
                        if((System.currentTimeMillis() - baseTime) >= mConfig.getAdvertiseTimeoutMs()) {
                            Logger.e("BluetoothClassic", "Advertise timedout.");
                            return null;
                        }
                        Thread.sleep((mConfig.getAdvertiseTimeoutMs() < 100) ? mConfig.getAdvertiseTimeoutMs() : 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return null;
                    }

                    continue;
                } else {
                    return null;
                }
            }

            // Create DeviceInfo data and return it.
            try {
                final ByteBuffer bbuf = ByteBuffer.wrap(recvBytes);

                // The mask reads the length byte unsigned, so 0xC8 gives 200 rather than -56; a
                // length beyond the bytes that follow rejects the frame.
                final int idLength = 0x00FF & bbuf.get();
                if(idLength > bbuf.remaining()) {
                    return null;
                }
                byte[] id = new byte[idLength];
                bbuf.get(id);

                if(!bbuf.hasArray()) {
                    return null;
                }

                Map<String, String> attribute = null;
                // The map exists only when bytes follow the id, matching a sender that omits JSON
                // for a null attribute map, so such a peer's DeviceInfo carries a null map.
                if(bbuf.hasRemaining()) {
                    attribute = new HashMap<String, String>();
                }

                if(attribute != null) {
                    // wrap() leaves the array offset at 0, so the buffer position indexes the
                    // backing array directly and the rest of the frame is decoded as the JSON
                    // text.
                    final JSONObject json = new JSONObject(new String(bbuf.array(), bbuf.position(), bbuf.limit() - bbuf.position()));
                    final Iterator<?> iter = json.keys();
                    while(iter.hasNext()) {
                        final String key = iter.next().toString();
                        attribute.put(key, json.getString(key));
                    }
                }

                // The peer is identified by the socket's remote device, so the DeviceInfo pairs
                // what the peer advertised with the device this side connected to or accepted.
                return new DeviceInfo(socket.getRemoteDevice(), new String(id), attribute);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Matches two UUIDs directly or with all 16 bytes of the left one in reverse order, so a UUID
     * reported in reversed byte order still matches. Example: 00010203-0405-0607-0809-0a0b0c0d0e0f
     * reversed is 0f0e0d0c-0b0a-0908-0706-050403020100.
     */
    private boolean isEqual(UUID left, UUID right) {
        if(left.equals(right)) {
            return true;
        }

        ByteBuffer bbuf = ByteBuffer.allocate(16);
        bbuf.putLong(left.getMostSignificantBits());
        bbuf.putLong(left.getLeastSignificantBits());

        // Big/Little endian swap.
        byte[] arr = bbuf.array();
        for (int i=0; i<arr.length/2; i++) {
            // XOR swap of arr[i] and arr[15 - i] for i from 0 to 7; the two indices never
            // coincide, which an XOR swap needs because equal indices would zero the byte.
            arr[i] ^= arr[arr.length-i-1];
            arr[arr.length-i-1] ^= arr[i];
            arr[i] ^= arr[arr.length-i-1];
        }

        bbuf.rewind(); // Set "get(position)" read position to 0.
        // Java evaluates arguments left to right, so the first getLong() supplies the most
        // significant half from bytes 0 to 7 of the reversed array.
        UUID rLeft = new UUID(bbuf.getLong(), bbuf.getLong());
        if(rLeft.equals(right)) {
            // To disambiguate Big/Little endian.
            Logger.d("BluetoothClassic", "UUID reverse: " + left.toString() + " -> " + rLeft.toString());
            return true;
        }

        return false;
    }

    //
    // private classes
    //
    public static class Config {
        /**
         * Bounds both the wait for an advertisement in recvAdvertise and how long AdvertiseThread
         * holds a served control connection; polling sleeps the smaller of this value and 100 ms.
         */
        private int mAdvertiseTimeoutMs = 1000;

        private String mServiceId;
        private String mId;
        /**
         * Null until setAttribute() is called; from then on sendAdvertise appends the map as JSON.
         */
        private Map mAttribute;
        /**
         * isValid() checks only that this and the data UUID are non-empty; UUID.fromString parses
         * them where sockets and matches are built, and throws IllegalArgumentException there for
         * malformed text.
         */
        private String mControlConnectionUuid;
        private String mDataConnectionUuid;

        /**
         * Bound on each wait for an SDP result in popScanDevice, which reads the field directly.
         */
        private int mScanWaitTimeoutMs = 10000;

        // set/get section
        public void setServiceId(String serviceId) {
            mServiceId = serviceId;
        }
        public String getServiceId() {
            return mServiceId;
        }

        public void setId(String id) {
            mId = id;
        }
        public String getId() {
            return mId;
        }

        /**
         * Creates the map on first use; a repeated key replaces its value.
         */
        public void setAttribute(String key, String value) {
            if(mAttribute == null) {
                mAttribute = new HashMap<String, String>();
            }
            mAttribute.put(key, value);
        }
        /**
         * Returns the stored map itself, so later setAttribute() calls change what a later
         * advertisement carries.
         */
        public Map<String, String> getAttribute() {
            return mAttribute;
        }

        public void setControlConnectionUuid(String uuid) {
            mControlConnectionUuid = uuid;
        }
        public String getControlConnectionUuid() {
            return mControlConnectionUuid;
        }

        public void setDataConnectionUuid(String uuid) {
            mDataConnectionUuid = uuid;
        }
        public String getDataConnectionUuid() {
            return mDataConnectionUuid;
        }

        public void setAdvertiseTimeoutMs(int msec) {
            mAdvertiseTimeoutMs = msec;
        }
        public int getAdvertiseTimeoutMs() {
            return mAdvertiseTimeoutMs;
        }

        /**
         * Only the enclosing class calls it; the service id, id and both UUID strings must be
         * non-empty, while attributes and timeouts are not checked.
         */
        private boolean isValid() {
            if(mServiceId == null || mServiceId.isEmpty()) {
                return false;
            }
            if(mId == null || mId.isEmpty()) {
                return false;
            }

            if(mControlConnectionUuid == null || mControlConnectionUuid.isEmpty()) {
                return false;
            }

            if(mDataConnectionUuid == null || mDataConnectionUuid.isEmpty()) {
                return false;
            }

            return true;
        }
    }

    public static class DeviceInfo {
        /**
         * The remote device of the socket the advertisement came in on; the outer class compares
         * it with socket remote devices to find the attempt or link.
         */
        private BluetoothDevice mDevice;

        private String          mId;
        private Map             mAttribute;

        /**
         * Only recvAdvertise builds instances, so each DeviceInfo stems from a received
         * advertisement.
         */
        private DeviceInfo(BluetoothDevice device, String id, Map attribute) {
            mDevice         = device;
            mId             = id;
            mAttribute      = attribute;
        }

        public String getId() {
            return mId;
        }
        public Map<String, String> getAttribute() {
            return mAttribute;
        }

        private BluetoothDevice getDevice() {
            return mDevice;
        }

        /**
         * Two entries are equal only when device, id and attribute map all match, so one device
         * advertising a different attribute map yields a distinct entry.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == null) {
                return false;
            }

            if(!(obj instanceof DeviceInfo)) {
                // Objects of other types fall back to Object identity, which cannot match a
                // DeviceInfo.
                return super.equals(obj);
            }

            final DeviceInfo tmp = (DeviceInfo)obj;

            if((mDevice == null) ? (tmp.mDevice != null) : !mDevice.equals(tmp.mDevice)) {
                return false;
            }
            if((mId == null) ? (tmp.mId != null) : !mId.equals(tmp.mId)) {
                return false;
            }
            if((mAttribute == null) ? (tmp.mAttribute != null) : !mAttribute.equals(tmp.mAttribute)) {
                return false;
            }

            return true;
        }

        /**
         * Sum of the three component hashes with null counted as 0; equal objects have equal
         * components, so this agrees with equals().
         */
        @Override
        public int hashCode() {
            int retval = 0;

            retval += (mDevice == null)     ? 0 : mDevice.hashCode();
            retval += (mId == null)         ? 0 : mId.hashCode();
            retval += (mAttribute == null)  ? 0 : mAttribute.hashCode();

            return retval;
        }
    }

    private class Receiver extends BroadcastReceiver {
        /**
         * Guards destruct() so the explicit call and a later finalize() unregister only once.
         */
        private boolean mRegistered = false;

        public Receiver() {
            final IntentFilter filter = new IntentFilter();
            final IntentFilter peerLinkFilter = new IntentFilter();

            // Add events of peerLink, sent by BluetoothSwitch inside this app only
            peerLinkFilter.addAction(BluetoothClassic.BLUETOOTH_DEVICE_ENABLED);
            peerLinkFilter.addAction(BluetoothClassic.BLUETOOTH_DEVICE_DISABLED);
            peerLinkFilter.addAction(BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_ENABLED);
            peerLinkFilter.addAction(BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_DISABLED);

            // Add events of Bluetooth
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);

            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_UUID);

            // App-local actions arrive through LocalBroadcastManager and system actions through
            // the activity, so one instance is registered twice and onReceive tells the sources
            // apart by action string alone.
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(this, peerLinkFilter);
            mActivity.registerReceiver(this, filter);
            mRegistered = true;
        }

        public void destruct() {
            if(mRegistered) {
                mRegistered = false;
                LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);
                mActivity.unregisterReceiver(this);
            }
        }

        @Override
        protected void finalize() {
            destruct();
        }

        /**
         * Broadcasts from both sources are delivered on the main thread, so this method changes
         * state fields and thread references that caller and worker threads also read.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(action.equals(BLUETOOTH_DEVICE_ENABLED)) {

                Logger.d("BluetoothClassic", "Bluetooth device enabled.");
                // Only these app-local actions change mDeviceState; ACTION_STATE_CHANGED below is
                // only logged.
                mDeviceState = DeviceState.ACTIVATED;

            } else if(action.equals(BLUETOOTH_DEVICE_DISABLED)) {

                Logger.d("BluetoothClassic", "Bluetooth device disabled.");
                mDeviceState = DeviceState.INACTIVATED;

            } else if(action.equals(BLUETOOTH_DISCOVERABLE_MODE_ENABLED)) {

            } else if(action.equals(BLUETOOTH_DISCOVERABLE_MODE_DISABLED)) {

                // Refusal of discoverability stops both server threads. The enabled action above
                // changes nothing, since ACTIVATED comes from ACTION_SCAN_MODE_CHANGED.
                Logger.d("BluetoothClassic", "Bluetooth discoverable mode refused.");

                stopDiscoverableThread();

                mDiscoverableState = DiscoverableState.INACTIVATED;

            } else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {

                Logger.d("BluetoothClassic", "Started discovery.");

                if(mDiscoveryState != DiscoveryState.ACTIVATING) {
                    Logger.e("BluetoothClassic", "Unknown error. (state = " + mDiscoveryState + ")");
                    return;
                }

                // The scan thread is built now but started at ACTION_DISCOVERY_FINISHED, because
                // scan() refuses to run while the adapter is discovering; in between,
                // ACTION_NAME_CHANGED fills its device set.
                mScanThread = new ScanThread();
                mDiscoveryState = DiscoveryState.ACTIVATED;

            } else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

                Logger.d("BluetoothClassic", "Finished discovery.");

                if(mScanThread == null) {
                    // Discovery might be canceled!
                    if(getDiscoveryState() != DiscoveryState.INACTIVATED) {
                        Logger.e("BluetoothClassic", "Unknown error.");
                        stopDiscovery();
                    }
                } else {
                    try {
                        // Starting here runs the SDP fetches and control connections after the
                        // inquiry, and ScanThread.run sets the state back to INACTIVATED when
                        // done.
                        mScanThread.start();
                    } catch (IllegalThreadStateException e) {
                        // mScanThread has started already.
                    } catch (Throwable e) {
                        Logger.e("BluetoothClassic", "Unknown error.");
                        stopDiscovery();
                    }
                }

            } else if(action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {

                // ACTION_SCAN_MODE_CHANGED
                // int     EXTRA_PREVIOUS_SCAN_MODE    The previous scan mode.
                // int     EXTRA_SCAN_MODE         The new scan mode.

                // definition of scan mode.
                // SCAN_MODE_NONE               20
                // SCAN_MODE_CONNECTABLE        21
                // SCAN_MODE_CONNECTABLE_DISCOVERABLE 23

                final int prev = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);
                // -1 marks a missing extra, which is logged separately; it matches no scan mode
                // constant, so no state changes for it.
                final int next = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);

                if(prev == -1 || next == -1) {
                    Logger.d("BluetoothClassic", "Scan mode changed: Unknown error. (" + prev + " -> " + next + ")");
                } else {
                    Logger.d("BluetoothClassic", "Scan mode changed: " + prev + " -> " + next);
                }

                // Only an ACTIVATING state becomes ACTIVATED; a drop to connectable or none from
                // any other state stops the server threads, including when discoverability found
                // already active ends later.
                if(next == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    if(mDiscoverableState == DiscoverableState.ACTIVATING) {
                        Logger.d("BluetoothClassic", "Bluetooth discoverable mode enabled.");
                        mDiscoverableState = DiscoverableState.ACTIVATED;
                    }
                } else if((next == BluetoothAdapter.SCAN_MODE_NONE || next == BluetoothAdapter.SCAN_MODE_CONNECTABLE)
                  && (mDiscoverableState != DiscoverableState.INACTIVATED)) {
                    Logger.d("BluetoothClassic", "Bluetooth discoverable mode disabled.");
                    if(!stopDiscoverableThread()) {
                        Logger.e("BluetoothClassic", "Unknown error.");
                    }
                    mDiscoverableState = DiscoverableState.INACTIVATED;
                }

            } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                final int prev = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                final int next = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if(prev == -1 || next == -1) {
                    Logger.d("BluetoothClassic", "State changed: Unknown error. (" + prev + " -> " + next + ")");
                } else {
                    Logger.d("BluetoothClassic", "State changed: " + prev + " -> " + next);
                }

            } else if(action.equals(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)) {

                Logger.d("BluetoothClassic", "Change name: " + intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME));

            } else if(action.equals(BluetoothDevice.ACTION_FOUND)) {

                // Found devices are only logged; the scan's device set is filled from
                // ACTION_NAME_CHANGED below.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Logger.d("BluetoothClassic", "Device found: " + device.toString());

            } else if (action.equals(BluetoothDevice.ACTION_NAME_CHANGED)) {

                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Logger.d("BluetoothClassic", "Device name changed: " + device.toString());

                if(mScanThread == null) {
                     // Ignore devices found outside of a discovery.
                     Logger.d("BluetoothClassic", "Ignore device: " + device.toString());
                     return;
                }

                // The set ignores repeats, and pushFoundDevice refuses while the scan thread is
                // RUNNABLE.
                mScanThread.pushFoundDevice(device);
            } else if (action.equals(BluetoothDevice.ACTION_UUID)) {

                if(mScanThread == null) {
                    // Discovery might be canceled!
                    if(getDiscoveryState() != DiscoveryState.INACTIVATED) {
                        Logger.e("BluetoothClassic", "Unknown error.");
                        stopDiscovery();
                    }
                } else {
                    final BluetoothDevice device
                        = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    UUID[] uuid = null;
                    {
                        final Parcelable[] pUuid = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                        // A missing UUID extra stays a null array, which UuidInfo keeps and
                        // isMatch rejects, so that device is skipped.
                        uuid = (pUuid == null) ? null : new UUID[pUuid.length];

                        if(uuid != null) {
                            for(int i=0; i<pUuid.length; i++) {
                                uuid[i] = ((ParcelUuid)pUuid[i]).getUuid();
                            }
                        }
                    }

                    // pushUuid wakes the waiting scan only when this device is the one being
                    // fetched; results for other devices are dropped.
                    mScanThread.pushUuid(device, uuid);
                }
            }
        }
    }

    private class ScanThread extends Thread {
        /**
         * Set by cancel() and checked between devices, so the scan ends after the current device.
         */
        final private AtomicBoolean mExit;
        /**
         * Devices waiting for an SDP fetch, guarded by this thread object's monitor, which
         * pushFoundDevice, pushUuid and popScanDevice share.
         */
        final private Set<BluetoothDevice> mFoundDevices;

        /**
         * Handshake between popScanDevice and pushUuid: a non-null mFetchingDevice means a wait is
         * in progress, and pushUuid clears it and stores the result before notifyAll().
         */
        private BluetoothDevice mFetchingDevice;
        private UuidInfo mFetchedUuidInfo;

        /**
         * Runs the task that closes a control socket after CONNECTION_TIMEOUT_MS; shutdownNow() in
         * run() and cancel() drops any pending task.
         */
        final private ScheduledExecutorService mService;
        private ScheduledFuture<?> mFuture;

        public ScanThread() {
            mExit               = new AtomicBoolean(false);
            mFoundDevices       = new HashSet<BluetoothDevice>();

            mFetchingDevice     = null;
            mFetchedUuidInfo    = null;

            mService            = Executors.newSingleThreadScheduledExecutor();
            mFuture             = null;
        }

        /**
         * Adds only while this thread is not RUNNABLE, such as before it is started at the end of
         * the inquiry or while it waits for UUIDs; returns false for null, repeated and refused
         * devices.
         */
        public boolean pushFoundDevice(BluetoothDevice device) {
            boolean ret = false;

            if(device != null && getState() != Thread.State.RUNNABLE) {
                synchronized(this) {
                    ret = mFoundDevices.add(device);
                }
            }

            return ret;
        }

        /**
         * Returns true whenever a fetch is pending and the device is non-null, even when the
         * result is for another device and is discarded; false when no fetch is pending or the
         * device is null.
         */
        public boolean pushUuid(BluetoothDevice device, UUID[] uuid) {
            synchronized(this) {
                if(mFetchingDevice != null) {
                    if(device == null) {
                        // pushUUID(null) is not allowed.
                        Logger.e("BluetoothClassic", "Unknown error.");
                        return false;
                    } else if (mFetchingDevice.equals(device)) {
                        mFetchingDevice = null;
                        mFetchedUuidInfo = new UuidInfo(device, uuid);
                        notifyAll();
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void finalize() {
            cancel();
        }

        /**
         * Sets the exit flag, interrupts a UUID wait and joins; join() returns at once for a
         * thread that was never started.
         */
        public void cancel() {
            mExit.set(true);
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                Logger.e("BluetoothClassic", "Unknown error.");
                e.printStackTrace();
            }

            mService.shutdownNow();
         }

        @Override
        public void run() {
            // The discovery ends whether or not the scan succeeded.
            scan();
            mService.shutdownNow();
            // The worker resets the state itself, so startDiscovery() can run again and a later
            // stopDiscovery() returns false.
            mDiscoveryState = DiscoveryState.INACTIVATED;
        }

        /**
         * Takes one matching device at a time and connects to it, until no match is left, a UUID
         * wait fails or cancel() sets the flag; returns false only when the adapter is still
         * discovering.
         */
        private boolean scan() {
            // Do not call scan if Bluetooth adapter is in discovery operation.
            if(mBluetoothAdapter.isDiscovering()) {
                Logger.e("BluetoothClassic", "Can not scan in discovering.");
                return false;
            }

            while(!mExit.get()) {
                final BluetoothDevice device = popScanDevice();

                if(device == null) {
                    Logger.d("BluetoothClassic", "Finished scan.");
                    break;
                }

                if(!scan(device)) {
                    Logger.e("BluetoothClassic", "Failed to scan.");
                }
            }
            return true;
        }

        /**
         * Under the monitor, picks the first device whose SDP fetch request is accepted, removes
         * it from the set and waits up to mScanWaitTimeoutMs for pushUuid. A result matching both
         * UUIDs returns that device and a non-matching one moves on to the next device; an
         * interrupt, a timeout or a wake without a result returns null and ends the whole scan.
         * Devices whose fetch request fails are skipped but stay in the set, and null also comes
         * back when no request is accepted.
         */
        private BluetoothDevice popScanDevice() {
            UuidInfo  uuidInfo = null;
            BluetoothDevice retVal = null;

            while(true) {
                boolean ret = false;

                synchronized(this) {
                    for(BluetoothDevice device : mFoundDevices) {
                        // Warnings: This method is asynchronous.
                        // Wait for ACTION_UUID intent returns the results.
                        if(!device.fetchUuidsWithSdp()) {
                            Logger.e("BluetoothClassic", "Failed to fetchUuidsWithSdp()");
                            continue;
                        }

                        Logger.d("BluetoothClassic", "Fetching UUID. (device = " + device.toString() + ")");

                        mFetchingDevice = device;
                        mFetchedUuidInfo = null;
                        // Removing inside the for-each is followed directly by break, so the
                        // iterator is never advanced after the change.
                        mFoundDevices.remove(device);
                        ret = true;

                        break;
                    }

                    if(ret) {
                        try {
                            // wait() releases the monitor, which lets pushUuid enter on the main
                            // thread and call notifyAll().
                            wait(mConfig.mScanWaitTimeoutMs);
                        } catch (InterruptedException e) {
                            break;
                        }

                        if(mFetchedUuidInfo == null) {
                            Logger.e("BluetoothClassic",  "Fetch UUID timed out.");
                            break;
                        } else if(isMatch(mFetchedUuidInfo)) {
                            uuidInfo = mFetchedUuidInfo;
                            if(uuidInfo.mDevice != null) {
                                retVal = uuidInfo.mDevice;
                                break;
                            }
                        }
                        continue;
                    }

                    break;
                }
            }

            return retVal;
        }

        /**
         * Connects to the device's control UUID, reads its advertisement and adds the DeviceInfo
         * to mFoundNodes; returns false for null, for devices already in mFoundNodes and on any
         * failure. The control socket is closed in finally whenever it was created, because it
         * carries only the advertisement.
         */
        private boolean scan(BluetoothDevice device) {
            if(device == null) {
                return false;
            }

            Logger.d("BluetoothClassic", "Try to scan. (device = " + device.toString() + ")");

            synchronized(mFoundNodes) {
                for(DeviceInfo deviceInfo : mFoundNodes) {
                    final BluetoothDevice tmp = deviceInfo.getDevice();
                    if(tmp != null && tmp.equals(device)) {
                        // device has already scanned.
                        Logger.d("BluetoothClassic", "Already scanned. (device = " + device.toString() + ")");
                        return false;
                    }
                }
            }

            BluetoothSocket socket = null;
            boolean retval = false;
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(mConfig.getControlConnectionUuid()));

                // closing socket demon
                class Task implements Runnable {
                    private BluetoothSocket mSocket;

                    public Task(BluetoothSocket socket) {
                        mSocket = socket;
                    }

                    @Override
                    public void run() {
                        try {
                            mSocket.close();
                        } catch (IOException e) {
                            Logger.e("BluetoothClassic", "Unknown error.");
                            e.printStackTrace();
                        }
                    }
                }
                mFuture = mService.schedule(new Task(socket), CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);

                socket.connect();

                // Connected in time, so cancel the closing socket demon task.
                if(!mFuture.cancel(false)) {
                    Logger.e("BluetoothClassic", "Unknown error.");
                    return false;
                }

                DatagramBluetoothSocket dgSocket = new DatagramBluetoothSocket(socket);
                Logger.d("BluetoothClassic", "Scanning for " + dgSocket.getRemoteDevice().toString());

                final DeviceInfo deviceInfo = recvAdvertise(dgSocket);
                if(deviceInfo != null) {
                    Logger.d("BluetoothClassic", "Scan succeeded: address = " + deviceInfo.getDevice().getAddress()
                        + ", id = " + deviceInfo.getId()
                        + ", attribute = "
                        + ((deviceInfo.getAttribute() == null) ? "" : deviceInfo.getAttribute().toString()));

                    synchronized(mFoundNodes) {
                        mFoundNodes.add(deviceInfo);
                        retval = true;
                    }
                }
            } catch (Throwable e) {
                Logger.e("BluetoothClassic", "Scan failed.");
                e.printStackTrace();
            } finally {
                if(socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Logger.e("BluetoothClassic", "Unknown error.");
                        e.printStackTrace();
                    }
                }
            }

            return retval;
        }

        /**
         * True only when both the control and the data UUID, each compared in either byte order,
         * appear among the device's SDP UUIDs; each flag stays true once set, so their order in
         * the array does not matter.
         */
        private boolean isMatch(UuidInfo uuidInfo) {
            if(uuidInfo == null) {
                return false;
            }

            if(uuidInfo.mDevice == null || uuidInfo.mUuid == null) {
                return false;
            }

            boolean control = false;
            boolean data    = false;

            for(UUID uuid : uuidInfo.mUuid) {
                Logger.d("BluetoothClassic", "UUID: device = " + uuidInfo.mDevice.toString() + ", uuid = " + uuid.toString());

                // Compare uuid.
                if(!control) {
                    control = isEqual(uuid, UUID.fromString(mConfig.getControlConnectionUuid()));
                }
                if(!data) {
                    data = isEqual(uuid, UUID.fromString(mConfig.getDataConnectionUuid()));
                }
            }

            if(!control || !data) {
                return false;
            }

            return true;
        }

        private class UuidInfo {
            private BluetoothDevice mDevice;
            private UUID[]          mUuid;

            /**
             * Normalizes an empty array to null so isMatch's single null check rejects both, and
             * keeps its own copy of the array.
             */
            UuidInfo(BluetoothDevice device, UUID[] uuid) {
                mDevice = device;

                // Do not register null UUID[]
                if(uuid == null || uuid.length == 0) {
                    mUuid = null;
                } else {
                    mUuid = new UUID[uuid.length];
                    System.arraycopy(uuid, 0, mUuid, 0, uuid.length);
                }
            }
        }
    }

    /**
     * Serves this side's advertisement to each peer that connects on the control UUID, one peer at
     * a time.
     */
    private class AdvertiseThread extends Thread {
        /**
         * Field initializers run before the empty constructor body, so the IOException from
         * opening the server socket and registering its SDP record surfaces through the
         * constructor's throws clause.
         */
        private BluetoothServerSocket mSocket
            = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
                mConfig.getServiceId(),
                UUID.fromString(mConfig.getControlConnectionUuid()));

        public AdvertiseThread() throws IOException {
        }

        @Override
        protected void finalize() {
            cancel();
        }

        /**
         * Closing the server socket makes the blocking accept() throw, which ends run(), and
         * join() then waits for it; a failed close skips the join.
         */
        public void cancel() {
            try {
                mSocket.close();
                join();
            } catch (IOException e) {
                Logger.e("BluetoothClassic", "Failed to close.");
                // Even if an error has occurred, set to null to avoid re-closing.
                mSocket = null;
            } catch (InterruptedException e) {
                // Even if an error has occurred, set to null to avoid re-closing.
                mSocket = null;
            }
        }

        @Override
        public void run() {
            while(true) {
                BluetoothSocket acceptedSocket = null;
                try {
                    acceptedSocket = mSocket.accept(); // blocking.
                    if(acceptedSocket == null) {
                        break;
                    }

                    DatagramBluetoothSocket dgSocket = new DatagramBluetoothSocket(acceptedSocket);
                    Logger.d("BluetoothClassic", "Control connection accepted: " + dgSocket.getRemoteDevice().toString());

                    // If advertise data is not successfully sent, close socket.
                    if(sendAdvertise(dgSocket)) {
                        // Wait until the peer disconnects or the advertise timeout elapses.
                        final long baseTime = System.currentTimeMillis();
                        while(dgSocket.isConnected()) {
                            if((System.currentTimeMillis() - baseTime) >= mConfig.getAdvertiseTimeoutMs()) {
                                Logger.e("BluetoothClassic", "Advertise timedout.");
                                break;
                            }
                            Thread.sleep((mConfig.getAdvertiseTimeoutMs() < 100) ? mConfig.getAdvertiseTimeoutMs() : 100);
                        }
                    }
                } catch (IOException e) {
                    // An IOException, including the one cancel() causes by closing the server
                    // socket, ends the loop; an interrupt during the hold ends only the current
                    // peer's session and accepting goes on.
                    Logger.e("BluetoothClassic", "Advertise failed.");
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {
                    Logger.e("BluetoothClassic", "Advertise failed.");
                    e.printStackTrace();
                } finally {
                    if(acceptedSocket != null) {
                        try {
                            acceptedSocket.close();
                        } catch (IOException e) {
                            Logger.e("BluetoothClassic", "Unknown error.");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts incoming data connections on the data UUID in the background and hands them to
     * accept() on the caller's thread, where the peer's advertisement is read.
     */
    private class ListenThread extends Thread {
        /**
         * Capacity 1: run() blocks in put() until accept() takes the previous socket, so at most
         * one accepted connection waits and further peers wait at the server socket.
         */
        private final BlockingQueue<BluetoothSocket> mAcceptedQueue
            = new ArrayBlockingQueue<BluetoothSocket>(1);
        private BluetoothServerSocket mSocket
            = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
                mConfig.getServiceId(),
                UUID.fromString(mConfig.getDataConnectionUuid()));

        public ListenThread() throws IOException {
        }
        @Override
        protected void finalize() {
            cancel();
        }

        /**
         * Closes the server socket so accept() throws, interrupts a put() in progress and joins,
         * then closes any socket still queued. After the interrupt, run() closes the socket it
         * held, loops, and leaves on the IOException from the closed server socket.
         */
        public void cancel() {
            try {
                mSocket.close();
                interrupt();
                join();
                // A socket still waiting for accept() is closed with the listener.
                BluetoothSocket queuedSocket = mAcceptedQueue.poll();
                if(queuedSocket != null) {
                    queuedSocket.close();
                }
            } catch (IOException e) {
                Logger.e("BluetoothClassic", "Failed to close.");
                // Even if an error has occurred, set to null to avoid re-closing.
                mSocket = null;
            } catch (InterruptedException e) {
                // Even if an error has occurred, set to null to avoid re-closing.
                mSocket = null;
            }
        }

        /**
         * Non-blocking apart from recvAdvertise(), which can wait up to the advertise timeout.
         * Queued sockets whose advertise is invalid are closed and the next is tried. Returns null
         * while an outgoing connect is in progress or a connection controller exists.
         */
        public DeviceInfo accept() {
            if((mConnectThread != null && mConnectThread.isAlive()) || mConnectionThreadController != null) {
                return null;
            }

            while(true) {
                BluetoothSocket acceptedSocket = mAcceptedQueue.poll(); // non-blocking.
                if(acceptedSocket == null) {
                    break;
                }

                DatagramBluetoothSocket dgSocket = new DatagramBluetoothSocket(acceptedSocket);

                // If advertise data cannot be received successfully, cancel the connection.
                final DeviceInfo retval = recvAdvertise(dgSocket);
                if(retval != null) {
                    // The controller starts its threads on the accepted socket; because it is set
                    // here, later accept() calls return null until close() clears it.
                    mConnectionThreadController = new ConnectionThreadController(dgSocket);
                    mConnectionThreadController.start();

                    Logger.d("BluetoothClassic", "Data connection accepted: " + retval.getDevice().toString());

                    return retval;
                }

                dgSocket.close();
            }

            return null;
        }

        @Override
        public void run() {
            while(true) {
                BluetoothSocket acceptedSocket = null;
                try {
                    acceptedSocket = mSocket.accept();
                    if(acceptedSocket == null) {
                        break;
                    }
                    mAcceptedQueue.put(acceptedSocket); // blocking.
                } catch (IOException e) {
                    Logger.e("BluetoothClassic", "Accept failed.");
                    e.printStackTrace();
                    if(acceptedSocket != null) {
                        try {
                            acceptedSocket.close();
                        } catch (IOException e2) {
                            Logger.e("BluetoothClassic", "Unknown error.");
                            e2.printStackTrace();
                        }
                    }
                    break;
                } catch (InterruptedException e) {
                    // Only put() throws this, after accept() returned a socket, so acceptedSocket
                    // is non-null here.
                    e.printStackTrace();
                    // The socket that was being queued is closed too.
                    try {
                        acceptedSocket.close();
                    } catch (IOException e2) {
                        Logger.e("BluetoothClassic", "Unknown error.");
                    }
                }
            }
        }
    }

    /**
     * Opens one outgoing data connection, sends this side's advertisement as the first frame, and
     * on success creates the connection controller.
     */
    private class ConnectThread extends Thread {
        /**
         * Read by close() and getConnectionState() to match the target device before and after the
         * connection is made.
         */
        private BluetoothSocket mSocket;

        /**
         * The socket is created here rather than in run(), so close() and getConnectionState() can
         * compare its remote device as soon as the thread object exists.
         */
        public ConnectThread(BluetoothDevice device) throws IllegalArgumentException, IOException {
            if(device == null) {
                throw new IllegalArgumentException("Invalid argument.");
            }

            mSocket = device.createInsecureRfcommSocketToServiceRecord(
                UUID.fromString(mConfig.getDataConnectionUuid()));
        }

        @Override
        protected void finalize() {
            cancel();
        }

        /**
         * Closing the socket makes a blocking connect() in run() throw, and join() then waits for
         * run() to finish.
         */
        public void cancel() {
            try {
                if(mSocket != null) {
                    mSocket.close();
                }
                join();
            }
            catch (IOException e) {
                Logger.e("BluetoothClassic", "Failed to close.");
                mSocket = null;
            }
            catch (InterruptedException e) {
                mSocket = null;
            }
        }

        @Override
        public void run() {
            // Connecting is refused during an inquiry, as in scan(); the thread then ends without
            // connecting and the device shows as OPEN or CLOSED.
            if(mBluetoothAdapter.isDiscovering()) {
                Logger.e("BluetoothClassic", "Can not connect in discovering.");
                return;
            }

            try {
                // Connect device through the socket.
                // This call blocks until it succeeds or throws an exception.
                mSocket.connect();

                DatagramBluetoothSocket dgSocket = new DatagramBluetoothSocket(mSocket);
                Logger.d("BluetoothClassic", "Connected to " + dgSocket.getRemoteDevice().toString());

                // If advertise data is not successfully sent, close socket.
                if(!sendAdvertise(dgSocket)) {
                    Logger.e("BluetoothClassic", "Failed to send advertise.");
                    dgSocket.close();
                } else {
                    // The controller is assigned from this worker thread and read by caller-thread
                    // methods; the peer's accept() reads the advertisement just sent before
                    // starting its own controller.
                    mConnectionThreadController = new ConnectionThreadController(dgSocket);
                    mConnectionThreadController.start();
                }
            } catch (IOException connectException) {
                Logger.e("BluetoothClassic", "Connect failed.");
                connectException.printStackTrace();
                // Unable to connect; close the socket and get out.
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Logger.e("BluetoothClassic", "Unknown error.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Owns one established link: a send thread drains a bounded queue into the shared
     * DatagramBluetoothSocket and a receive thread fills a queue from it.
     */
    private class ConnectionThreadController {
        private DatagramBluetoothSocket mSocket;
        /**
         * Unbounded ArrayDeque whose size RecvThread keeps at MAX_QUEUE_SIZE or below; every
         * access locks the queue itself.
         */
        private Queue<byte[]>           mRecvQueue;
        private BlockingQueue<byte[]>   mSendQueue;

        private SendThread mSendThread;
        private RecvThread mRecvThread;

        /**
         * The thread constructors throw IllegalArgumentException when the socket is null or not
         * connected, and that propagates from here to accept() or ConnectThread.run.
         */
        public ConnectionThreadController(DatagramBluetoothSocket socket) throws IllegalArgumentException {
            mSocket     = socket;
            mRecvQueue  = new ArrayDeque<byte[]>();
            mSendQueue  = new ArrayBlockingQueue<byte[]>(MAX_QUEUE_SIZE);

            mSendThread = new SendThread(mSocket, mSendQueue);
            mRecvThread = new RecvThread(mSocket, mRecvQueue);
        }

        public void start() {
            mSendThread.start();
            mRecvThread.start();
        }

        public void cancel() {
            try {
                if(mSocket != null) {
                    mSocket.close();
                }
                // Closing the socket ends the send and recv loops.
                // The send thread may be blocked waiting on its queue, so interrupt it.
                mSendThread.interrupt();
                mSendThread.join();
                mRecvThread.join();
            } catch (InterruptedException e) {
                // Even if an error has occurred, set to null to avoid re-closing.
                mSocket = null;
            }
        }

        /**
         * Both threads must be alive, so once either loop ends, send(), recv() and
         * getConnectionState() treat the link as gone.
         */
        public boolean isAlive() {
            return mSendThread.isAlive() && mRecvThread.isAlive();
        }

        @Override
        protected void finalize() {
            cancel();
        }

        /**
         * Moves frames from the socket into the receive queue until the socket is no longer
         * connected.
         */
        private class RecvThread extends Thread {
            private DatagramBluetoothSocket mSocket;
            private Queue<byte[]> mRecvQueue;

            public RecvThread(DatagramBluetoothSocket socket, Queue<byte[]> recvQueue) throws IllegalArgumentException {
                if(socket == null || !socket.isConnected()) {
                    throw new IllegalArgumentException("Invalid argument.");
                }

                try {
                    setPriority(Thread.MAX_PRIORITY);
                } catch (SecurityException e) {
                    Logger.e("BluetoothClassic", "Failed to set priority.");
                }

                mSocket = socket;
                mRecvQueue = recvQueue;
            }

            @Override
            public void run() {
                try {
                    synchronized(mRecvQueue) {
                        mRecvQueue.clear();
                    }

                    // The queue lock is held only around one non-blocking recv(), so a caller's
                    // recv() waits at most one poll. While 100 frames wait nothing is read and the
                    // loop sleeps 1 ms; after a frame it continues at once to drain frames already
                    // buffered.
                    while(mSocket.isConnected()) {
                        synchronized(mRecvQueue) {
                            if(mRecvQueue.size() < MAX_QUEUE_SIZE) {
                                final byte[] recvBytes = mSocket.recv();
                                if(recvBytes != null && recvBytes.length != 0) {
                                    mRecvQueue.add(recvBytes);
                                    continue;
                                }
                            }
                        }
                        try {
                            // An interrupt only cuts this sleep short; the loop ends solely on
                            // disconnection.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    // Closing here also ends SendThread's loop at its next connection check.
                    mSocket.close();
                    // Don't forget to call mRecvQueue.clear().
                    synchronized(mRecvQueue) {
                        mRecvQueue.clear();
                    }
                }
            }
        }

        /**
         * Writes queued payloads to the socket in order until the socket is no longer connected or
         * the thread is interrupted.
         */
        private class SendThread extends Thread {
            private DatagramBluetoothSocket mSocket;
            private BlockingQueue<byte[]> mSendQueue;

            public SendThread(DatagramBluetoothSocket socket, BlockingQueue<byte[]> sendQueue) throws IllegalArgumentException {
                if(socket == null || !socket.isConnected()) {
                    throw new IllegalArgumentException("Invalid argument.");
                }

                try {
                    setPriority(Thread.MAX_PRIORITY);
                } catch (SecurityException e) {
                    Logger.e("BluetoothClassic", "Failed to set priority.");
                }

                mSocket = socket;
                mSendQueue = sendQueue;
            }

            @Override
            public void run() {
                try {
                    while(mSocket.isConnected()) {
                        // send section.
                        if(!mSocket.send(mSendQueue.take())) {
                            Logger.e("BluetoothClassic", "Failed to send.");
                            continue;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mSocket.close();
                    // Don't forget to call mSendQueue.clear().
                    mSendQueue.clear();
                }
            }
        }
    }

    /**
     * Adds message framing on top of an RFCOMM stream: each send() writes one length-prefixed
     * frame and each recv() returns at most one complete frame from the bytes buffered so far.
     */
    private class DatagramBluetoothSocket {
        /**
         * Set to null by close(), which isConnected() treats as disconnected; the controller's
         * threads and the caller share one instance.
         */
        private BluetoothSocket mSocket = null;

        private OutputStream mOutputStream = null;
        private InputStream mInputStream = null;

        final private byte[] mRecvBuffer = new byte[BUFFER_LENGTH];
        /**
         * Number of valid bytes at the start of mRecvBuffer, partial frames included; recv()
         * shifts leftovers to the front after each frame.
         */
        private int mRecvBufferUseLength = 0;

        /**
         * The streams are taken once; when that fails they stay null, so send() returns false and
         * recv() can only parse bytes already buffered.
         */
        public DatagramBluetoothSocket(BluetoothSocket socket) {
            mSocket = socket;
            OutputStream outputStream = null;
            InputStream inputStream = null;

            try {
                if(mSocket != null) {
                    outputStream = mSocket.getOutputStream();
                    inputStream = mSocket.getInputStream();
                }
            } catch (IOException e) {
                Logger.e("BluetoothClassic", "Failed to initialize.");
                e.printStackTrace();
            }

            mOutputStream = outputStream;
            mInputStream = inputStream;
        }

        @Override
        protected void finalize() {
            close();
        }

        /**
         * Closes the socket once and then drops it, so repeated calls do nothing.
         */
        public void close() {
            if(mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Logger.e("BluetoothClassic", "Unknown error.");
                    e.printStackTrace();
                }
                mSocket = null;
            }
        }

        public boolean isConnected() {
            return (mSocket == null) ? false : mSocket.isConnected();
        }

        public BluetoothDevice getRemoteDevice() {
            // Callers compare this with a DeviceInfo's device, so a closed socket never matches.
            return (!isConnected()) ? null : mSocket.getRemoteDevice();
        }

        /**
         * Returns false when closed or when the payload is empty or over 65535 bytes. Example: a
         * 3-byte payload is written as 0x00 0x03 followed by the 3 bytes, then flushed.
         */
        public boolean send(byte[] bytes) {
            if(mOutputStream == null || !isConnected()) {
                return false;
            }

            // Fragmentation is not supported, so each datagram is serialized whole here.
            ProtocolHeader hdr = new ProtocolHeader();
            if(!hdr.setData(bytes)) {
                Logger.e("BluetoothClassic", "Failed to serialize.");
                return false;
            }

            final byte[] serializedBytes = hdr.Serialize();
            if(serializedBytes == null || serializedBytes.length == 0) {
                Logger.e("BluetoothClassic", "Failed to serialize.");
                return false;
            }

            try {
                mOutputStream.write(serializedBytes);
                mOutputStream.flush();
            } catch (IOException e) {
                Logger.e("BluetoothClassic", "Failed to send.");
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Reads at most one available chunk without blocking, then returns at most one complete
         * frame, so frames already buffered come back on later calls even when no new data
         * arrives. Example: chunks 00 05 'h' 'e' and 'l' 'l' 'o' 00 01 'x' give null, then "hello"
         * with 00 01 'x' moved to the front, then "x".
         */
        public byte[] recv() {
            if(mRecvBufferUseLength < 0) {
                Logger.e("BluetoothClassic", "Unknown error.");
                return null;
            }

            // A closed socket with buffered bytes falls through to parsing, so frames received
            // before the close are still returned.
            if(mInputStream != null && isConnected()) {
                // Read only what is available, so that this call does not block.
                // Therefore, you need to repeatedly check, if the buffer size available.
                if(mRecvBuffer.length > mRecvBufferUseLength) {
                    try {
                        if(mInputStream.available() != 0) {
                            final int len = mInputStream.read(mRecvBuffer, mRecvBufferUseLength, mRecvBuffer.length - mRecvBufferUseLength);
                            // End of stream closes the socket, yet bytes already buffered are
                            // still parsed below on this call.
                            if(len < 0) {
                                // <code>-1</code> if there is no more data because the end of
                                // the stream has been reached. (from API document)
                                close();
                            } else {
                                mRecvBufferUseLength += len;
                            }
                        }
                    } catch (IOException e) {
                        Logger.e("BluetoothClassic", "Failed to recv.");
                        e.printStackTrace();
                    }
                }
            } else if(mRecvBufferUseLength == 0) {
                // Failed to setup recv buffer AND received data is zero.
                return null;
            }

            final ProtocolHeader hdr = new ProtocolHeader();
            final int usedSize = hdr.Deserialize(mRecvBuffer, mRecvBufferUseLength);

            if(usedSize <= 0) {
                // A full 2048-byte buffer without a complete frame can never complete, because a
                // frame longer than the buffer cannot fit, so the socket is closed to end the
                // link.
                if(mRecvBuffer.length <= mRecvBufferUseLength) {
                    // Assume that the protocol violation at recv buffer is full.
                    Logger.e("BluetoothClassic", "Protocol violation.");
                    close();
                }
            } else {
                // For methods after recv(), copy data of protocol from mRecvBuffer[0].
                System.arraycopy(mRecvBuffer, usedSize, mRecvBuffer, 0, mRecvBufferUseLength - usedSize);
                mRecvBufferUseLength -= usedSize;

                return hdr.getData();
            }

            return null;
        }
    }

    /**
     * Encodes one payload as a 2-byte big-endian length followed by the bytes, and decodes the
     * same from the start of a buffer.
     */
    private class ProtocolHeader {
        /**
         * Shadows the outer 1500-byte limit inside this class; 65535 is the largest length the
         * unsigned 16-bit header holds.
         */
        final private static int MAX_DATA_LENGTH = 64 * 1024 - 1; // 64KiB - 1

        private byte[] mData = null;

        /**
         * Rejects empty and oversize payloads, then keeps its own copy.
         */
        public boolean setData(byte[] bytes) {
            if(bytes.length == 0) {
                return false;
            } else if(MAX_DATA_LENGTH < bytes.length) {
                return false;
            }

            mData = new byte[bytes.length];
            System.arraycopy(bytes, 0, mData, 0, mData.length);

            return true;
        }

        public byte[] getData() {
            return mData;
        }

        /**
         * ByteBuffer writes big-endian. The short cast stores lengths over 32767 as negative
         * shorts, which Deserialize masks back: 40000 is written as 0x9C 0x40 and read as 40000.
         */
        public byte[] Serialize() {
            if(mData == null) {
                return null;
            } else if(MAX_DATA_LENGTH < mData.length) {
                return null;
            }

            // Define of stream / length is (size_t = sizeof(short)).
            final ByteBuffer bbuf = ByteBuffer.allocate(2 + mData.length);
            bbuf.putShort((short)mData.length);
            bbuf.put(mData);

            return bbuf.array();
        }

        // Throwable(IllegalArgumentException)
        public int Deserialize(byte[] stream) {
            if(stream == null) {
                return 0;
            }

            return Deserialize(stream, stream.length);
        }

        // Throwable(IllegalArgumentException)
        public int Deserialize(byte[] stream, int validStreamLen) {
            int usedSize = 0;

            if(stream == null || validStreamLen < 2 || stream.length < validStreamLen) {
                return 0;
            }

            final ByteBuffer bbuf = ByteBuffer.wrap(stream);

            // Define of stream / length is (size_t = sizeof(short)).
            final int dataLength = bbuf.getShort() & 0xFFFF;
            // A zero length never forms a frame, and a length greater than the bytes after the
            // header means the frame is still incomplete. Example: validStreamLen 6 with header 00
            // 05 leaves 4 payload bytes, so 0 is returned.
            if(dataLength == 0 || dataLength > (validStreamLen - 2) || MAX_DATA_LENGTH < dataLength) {
                return 0;
            }

            // Create array from ByteBuffer.
            final byte[] rData = bbuf.array();
            if(rData.length < dataLength) {
                return 0;
            }

            // Copies the payload from just after the header; the 2 header bytes plus the payload
            // are reported as consumed.
            if(setData(Arrays.copyOfRange(rData, 2, dataLength + 2))) {
                usedSize = dataLength + 2;
            }

            return usedSize;
        }
    }

    //
    // public type definitions
    //
    public enum DeviceState {
        /**
         * UNSUPPORTED covers both a missing adapter and the state after destruct().
         */
        UNSUPPORTED,
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    public enum DiscoveryState {
        /**
         * ACTIVATING lasts from startDiscovery() until ACTION_DISCOVERY_STARTED; ACTIVATED covers
         * the inquiry and the following scan until ScanThread resets the state.
         */
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    public enum DiscoverableState {
        /**
         * ACTIVATING lasts until the scan mode becomes connectable and discoverable; ACTIVATED
         * ends when that mode drops or discoverability is refused.
         */
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    public enum ConnectionState {
        /**
         * OPEN: advertised in the last scan with no live attempt or link; CONNECTING: an outgoing
         * attempt is running; ESTABLISHED: both link threads run.
         */
        OPEN,
        CONNECTING,
        ESTABLISHED,
        CLOSED
    }
}
