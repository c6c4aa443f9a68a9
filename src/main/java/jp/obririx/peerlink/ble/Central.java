/*
 * Implements the central side of a Bluetooth LE peer link. It scans for peripherals that advertise
 * the configured service, probes each one over GATT to learn its peer identity, and hands out
 * detected peers as sockets. Calling connect on such a socket only registers a request; a later
 * probe of the same peer swaps its live GATT connection into that socket. One operation thread
 * alternates short platform scans with windows that run queued GATT jobs in priority order, so
 * probes, closes and aborts run one after another while scanning is stopped. SocketMaps follows
 * every socket through the scanning, detected, requested and connected stages, and GATT callbacks
 * advance each SocketImpl from CONNECTING to ESTABLISHED before send and recv move payloads
 * through bounded queues.
 */
package jp.obririx.peerlink.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import jp.obririx.Logger;

/**
 * Owns one operation thread, one scan callback and the SocketMaps registry shared by all sockets
 * it creates; only an instance whose getState() returns ACTIVATED after construction scans or runs
 * jobs.
 */
public class Central {
    private static final String TAG = "Central";

    /**
     * The constructor assigns UNSUPPORTED, INACTIVATED or ACTIVATED, and destruct assigns
     * UNSUPPORTED; INACTIVATED marks an adapter that was absent, turned off or without an LE
     * scanner at construction time.
     */
    public enum State {
        UNSUPPORTED,
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    /**
     * The operation thread restarts the platform scan at the end of each cycle while this is
     * ACTIVATING or ACTIVATED; onScanFailed sets INACTIVATED, which ends those restarts.
     */
    public enum ScanState {
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    /**
     * Minimum length of each job window, during which the operation thread keeps scanning stopped
     * and runs queued GATT jobs.
     */
    private static final int OPERATION_PERIOD_MIN_MS = 5000;
    /**
     * How long each platform scan runs before the operation thread stops it; with the job window,
     * one cycle lasts at least 2000 + 5000 = 7000 ms.
     */
    private static final int PASSIVE_SCAN_PERIOD_MS = 2000;
    /**
     * How long a device stays in the scanning map while its probe is CONNECTING; after that
     * isScanning is false for it and cleanup aborts the probe.
     */
    private static final int OPERATION_TASK_SCAN_TIMEDOUT_MS = 30000;
    /**
     * Number of scan restarts after which an OPEN detected entry expires unless the peer is
     * detected again and its entry replaced.
     */
    private static final int DETECTED_INFO_EXPIRE_SCAN_TIMES = 2;
    private static final int DETECTED_INFO_EXPIRE_TIME_MS = 60000;
    /**
     * How long a connect() request may stay CONNECTING while it waits for a probe of the same peer
     * before cleanup aborts it.
     */
    private static final int CONNECTION_TIMEDOUT_MS = 60000;

    /**
     * Sleep between checks in the busy-wait loops of internalScan and internalClose.
     */
    private static final int THREAD_BUSY_WAIT_SLEEP_MS = 100;
    /**
     * Limit for both internalScan's wait for the probe to leave CONNECTING and internalClose's
     * wait for the disconnect callback.
     */
    private static final int SCAN_TIMEDOUT_MS = 5000;
    /**
     * Pause the operation thread takes after internalAbort closes a GATT connection, before it
     * runs the next job.
     */
    private static final int ABORTING_WAIT_MS = 1500;

    /**
     * Per-object ids that break ties when two objects have the same identity hash, so the two-lock
     * order in swap and equals stays fixed.
     */
    private static final AtomicLong mNextSocketObjectId = new AtomicLong();
    private static final AtomicLong mNextSocketImplObjectId = new AtomicLong();

    /**
     * Holds the strings a Central needs. The UUID fields are parsed with UUID.fromString or
     * ParcelUuid.fromString each time they are used, so isValid accepts any non-empty text and a
     * malformed value only shows up as an exception when scanning or a GATT callback parses it.
     */
    public static class Config {
        public void setServiceId(String serviceId) {
            mServiceId = serviceId;
        }
        public String getServiceId() {
            return mServiceId;
        }
        private String mServiceId;

        public void setId(String id) {
            mId = id;
        }
        public String getId() {
            return mId;
        }
        private String mId;

        /**
         * Creates the map on first use; setting the same key again replaces its value. Without any
         * call getAttribute returns null, which isValid accepts.
         */
        public void setAttribute(String key, String value) {
            if (mAttribute == null) {
                mAttribute = new HashMap<String, String>();
            }
            mAttribute.put(key, value);
        }
        /**
         * Returns the stored map itself, so changes made through it appear in every central
         * advertisement header built later in onDescriptorWrite.
         */
        public Map<String, String> getAttribute() {
            return mAttribute;
        }
        private Map<String, String> mAttribute;

        public void setServiceUuid(String uuid) {
            mServiceUuid = uuid;
        }
        public String getServiceUuid() {
            return mServiceUuid;
        }
        private String mServiceUuid;

        public void setPeripheralAdvertisementUuid(String uuid) {
            mPeripheralAdvertisementUuid = uuid;
        }
        public String getPeripheralAdvertisementUuid() {
            return mPeripheralAdvertisementUuid;
        }
        private String mPeripheralAdvertisementUuid;

        public void setCentralAdvertisementUuid(String uuid) {
            mCentralAdvertisementUuid = uuid;
        }
        public String getCentralAdvertisementUuid() {
            return mCentralAdvertisementUuid;
        }
        private String mCentralAdvertisementUuid;

        public void setUplinkUuid(String uuid) {
            mUplinkUuid = uuid;
        }
        public String getUplinkUuid() {
            return mUplinkUuid;
        }
        private String mUplinkUuid;

        public void setDownlinkUuid(String uuid) {
            mDownlinkUuid = uuid;
        }
        public String getDownlinkUuid() {
            return mDownlinkUuid;
        }
        private String mDownlinkUuid;

        /**
         * All seven strings must be non-null and non-empty; the attribute map is not checked.
         */
        private boolean isValid() {
            return ((mServiceId != null && !mServiceId.isEmpty()) &&
                    (mId != null && !mId.isEmpty()) &&
                    (mServiceUuid != null && !mServiceUuid.isEmpty()) &&
                    (mPeripheralAdvertisementUuid != null && !mPeripheralAdvertisementUuid.isEmpty()) &&
                    (mCentralAdvertisementUuid != null && !mCentralAdvertisementUuid.isEmpty()) &&
                    (mUplinkUuid != null && !mUplinkUuid.isEmpty()) &&
                    (mDownlinkUuid != null && !mDownlinkUuid.isEmpty()));
        }
    }

    /**
     * Throws only for an invalid config or a null context. Every other failure returns early with
     * a state other than ACTIVATED and without starting the operation thread, so startScan and
     * stopScan then return false. The adapter's enabled state is read only here.
     */
    public Central(Config config, Context context) throws IllegalArgumentException {
        mConfig = config;
        mContext = context;

        if (!mConfig.isValid() || mContext == null) {
            Logger.e(TAG, "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }

        // Missing LE hardware or no Bluetooth service gives UNSUPPORTED; a missing or disabled
        // adapter, or no LE scanner, gives INACTIVATED.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mState = State.UNSUPPORTED;
            return;
        }

        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            mState = State.UNSUPPORTED;
            return;
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mState = State.INACTIVATED;
            return;
        }

        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            mState = State.INACTIVATED;
            return;
        }

        // Started only after the scanner is in hand, because the thread's loop calls
        // mBluetoothLeScanner without null checks.
        mOperationThread.start();

        mState = State.ACTIVATED;
    }

    /**
     * Stops the operation thread before touching the scan, so no cycle can restart the scan
     * afterwards; an interrupted join is only printed and the method continues. When stopScan
     * refuses, for example because no scan was on, the scan state is still forced to INACTIVATED.
     */
    public void destruct() {
        // The interrupt ends the loop at its next sleep or poll; jobs that catch it inside
        // (internalScan, internalClose, internalAbort) restore the flag, so the following poll
        // still throws and the thread returns. On a Central whose thread never started, both calls
        // return at once.
        mOperationThread.interrupt();

        try {
            mOperationThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!stopScan()) {
            mScanState = ScanState.INACTIVATED;
        }

        // UNSUPPORTED makes every later startScan and stopScan return false.
        mState = State.UNSUPPORTED;
    }

    public State getState() {
        return mState;
    }

    /**
     * Only flips the flag; the platform scan starts at the end of the operation thread's current
     * job window. Peers detected in an earlier scan session are dropped first. Returns false when
     * the Central is not ACTIVATED or a scan is already on.
     */
    public boolean startScan() {
        if (mBluetoothLeScanner == null || mState != State.ACTIVATED ||
                mScanState != ScanState.INACTIVATED) {
            return false;
        }

        mSocketMaps.clearDetected();
        mScanState = ScanState.ACTIVATED;
        return true;
    }

    /**
     * Stops the platform scan at once from the calling thread and forgets detected peers; probes,
     * requests and connections already in SocketMaps are left in their maps.
     */
    public boolean stopScan() {
        if (mBluetoothLeScanner == null || mState != State.ACTIVATED ||
                mScanState != ScanState.ACTIVATED) {
            return false;
        }

        internalStopScan();
        mSocketMaps.clearDetected();
        mScanState = ScanState.INACTIVATED;
        return true;
    }

    public ScanState getScanState() {
        return mScanState;
    }

    /**
     * Returns null, not an empty list, when no live detected peer exists.
     */
    public List<BluetoothLowEnergySocket> getDetectedSocketList() {
        return mSocketMaps.getDetectedSocketList();
    }

    /**
     * Measures wall-clock time since construction or the last reset. A clock that steps backwards
     * yields 0 instead of a negative value, so loops comparing against a limit just wait longer.
     * Example: base 10000 and now 9990 give 0; now 12500 gives 2500.
     */
    private static class ElapsedTime {
        public ElapsedTime() {
            reset();
        }

        public void reset() {
            mBaseTimeMs = System.currentTimeMillis();
        }

        public long get() {
            long currentTimeMs = System.currentTimeMillis();
            if (currentTimeMs <= mBaseTimeMs) {
                return 0;
            }

            return currentTimeMs - mBaseTimeMs;
        }

        private long mBaseTimeMs;
    }

    /**
     * Wraps jobs for mOperationQueue. The priorities used are 0 for a GATT probe, 1 for a close
     * and 2 for an abort, so a queued abort is taken before any pending close or probe.
     */
    private static class PriorityQueueFifoEntry<T> implements Comparable<PriorityQueueFifoEntry<T>> {
        public PriorityQueueFifoEntry(int priority, T data) {
            mPriority = priority;
            mData = data;
        }

        public T getData() {
            return mData;
        }

        // Higher priority first; entries of equal priority keep insertion order.
        @Override
        public int compareTo(PriorityQueueFifoEntry<T> rhs) {
            if (mPriority != rhs.mPriority || mData == rhs.mData) {
                return (mPriority < rhs.mPriority) ? 1 : -1;
            } else {
                return (mSeq >= rhs.mSeq) ? 1 : -1;
            }
        }

        private static final AtomicLong mNextSeq = new AtomicLong();

        private final int mPriority;
        private final T mData;
        /**
         * Taken from a counter shared by all entries, so an entry created earlier has the smaller
         * value and is taken first among equal priorities.
         */
        private final long mSeq = mNextSeq.getAndIncrement();
    }

    /**
     * Non-null exactly while a scan started by internalStartScan has not been stopped by
     * internalStopScan; it also holds that scan's start time, which the operation thread uses to
     * let each scan run PASSIVE_SCAN_PERIOD_MS.
     */
    private ElapsedTime mScanTime;

    /**
     * Tracks sockets through four stages: mScanningMap keyed by device for probes in progress,
     * mDetectedMap keyed by peer UUID for peers found by probes, mRequestedConnectionMap for
     * detected sockets on which connect() was called, and mConnectionMap for requested sockets
     * that received a live connection. Entries move forward by remove-then-put under this object's
     * lock; each get*IfActivated hides an entry whose socket state or limit no longer fits its
     * stage, and cleanup removes and aborts such entries.
     */
    private class SocketMaps {
        public SocketMaps() {
            mScanningMap = new ConcurrentHashMap<BluetoothDevice, DataWithTimeLimit<Socket>>();
            mDetectedMap = new ConcurrentHashMap<UUID, DataWithTimeLimit<Socket>>();
            mRequestedConnectionMap = new ConcurrentHashMap<UUID, DataWithTimeLimit<Socket>>();
            mConnectionMap = new ConcurrentHashMap<UUID, Socket>();
        }

        /**
         * True only for a probe still CONNECTING within OPERATION_TASK_SCAN_TIMEDOUT_MS;
         * onScanResult uses it to avoid a second probe of the same device.
         */
        public boolean isScanning(BluetoothDevice bluetoothDevice) {
            return getScanningIfActivated(bluetoothDevice) != null;
        }

        /**
         * Returns false when any entry for the device is present, including an expired one that
         * cleanup has not yet removed.
         */
        public boolean notifyStartedScan(BluetoothDevice bluetoothDevice, Socket socket) {
            return mScanningMap.putIfAbsent(
                    bluetoothDevice,
                    new DataWithTimeLimit<Socket>(OPERATION_TASK_SCAN_TIMEDOUT_MS, socket)) == null;
        }

        /**
         * Lets a probe recognize a peer without reading its advertisement: returns the PeerInfo
         * kept for a live detected entry under this UUID, or null.
         */
        public BluetoothLowEnergySocket.PeerInfo getPeerInfoFromDetected(UUID uuid) {
            BluetoothLowEnergySocket.PeerInfo peerInfo = null;

            DataWithTimeLimit<Socket> dataWithTimeLimit = getDetectedIfActivated(uuid);
            if (dataWithTimeLimit != null) {
                Socket socket = dataWithTimeLimit.getData();
                if (socket != null) {
                    peerInfo = socket.getPeerInfo();
                }
            }

            return peerInfo;
        }

        /**
         * Called from a probe's GATT callback once the peer is known. The device's probe must
         * still be live in mScanningMap; that entry is removed and a fresh OPEN Socket with the
         * peer info is stored under the peer's UUID, replacing any earlier entry and so restarting
         * its time and count limits. The probe socket itself is not stored; its caller closes it
         * next.
         */
        public synchronized boolean notifyDetected(BluetoothDevice bluetoothDevice, BluetoothLowEnergySocket.PeerInfo peerInfo) {
            if (!isScanning(bluetoothDevice)) {
                return false;
            }

            if (mScanningMap.remove(bluetoothDevice) == null) {
                return false;
            }

            // This socket has no GATT connection; it is what getDetectedSocketList hands out and
            // what connect() is later called on.
            Socket detectedSocket = new Socket(bluetoothDevice, peerInfo);
            if (detectedSocket.getState() != BluetoothLowEnergySocket.State.OPEN) {
                return false;
            }

            // A detected entry expires after DETECTED_INFO_EXPIRE_TIME_MS or once
            // updateDetectedTimer has counted it DETECTED_INFO_EXPIRE_SCAN_TIMES times, whichever
            // comes first.
            mDetectedMap.put(
                    peerInfo.getUuid(),
                    new DataWithTimeLimit<Socket>(
                            DETECTED_INFO_EXPIRE_TIME_MS,
                            DETECTED_INFO_EXPIRE_SCAN_TIMES,
                            detectedSocket));

            return true;
        }

        /**
         * Called once per cycle just before the scan restarts. Example: a peer detected in a job
         * window counts 1 at that window's restart; if it is not probed again during the next
         * scan, it counts 2 at the following restart and expires, while a new detection in between
         * replaces it with a count of 0.
         */
        public void updateDetectedTimer() {
            Iterator<Map.Entry<UUID, DataWithTimeLimit<Socket>>> it = mDetectedMap.entrySet().iterator();

            while (it.hasNext()) {
                try {
                    DataWithTimeLimit<Socket> dataWithTimeLimit = it.next().getValue();
                    dataWithTimeLimit.incrementTimes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Drops entries without aborting their sockets; detected sockets carry no GATT connection.
         */
        public void clearDetected() {
            mDetectedMap.clear();
        }

        /**
         * update() runs cleanup first, so expired entries are removed and aborted before the list
         * is built.
         */
        public List<BluetoothLowEnergySocket> getDetectedSocketList() {
            update();

            List<BluetoothLowEnergySocket> detectedSocketList = null;
            if (!mDetectedMap.isEmpty()) {
                detectedSocketList = new ArrayList<BluetoothLowEnergySocket>();
                for (DataWithTimeLimit<Socket> dataWithTimeLimit : mDetectedMap.values()) {
                    if (isDetectedActivated(dataWithTimeLimit)) {
                        Socket socket = dataWithTimeLimit.getData();
                        if (socket != null) {
                            detectedSocketList.add(socket);
                        }
                    }
                }
                if (detectedSocketList.isEmpty()) {
                    detectedSocketList = null;
                }
            }

            return detectedSocketList;
        }

        /**
         * Fails if the peer UUID already has a live request or connection, or is no longer live in
         * the detected map. The conditions short-circuit left to right, so the detected entry is
         * removed only after every check passed, and the socket then leaves getDetectedSocketList.
         * The socket must already be CONNECTING, because requested entries count as live only
         * while CONNECTING within CONNECTION_TIMEDOUT_MS or once ESTABLISHED.
         */
        public boolean requestConnection(Socket requestedSocket) {
            BluetoothLowEnergySocket.PeerInfo peerInfo = requestedSocket.getPeerInfo();
            if (peerInfo == null) {
                return false;
            }

            UUID uuid = peerInfo.getUuid();

            synchronized (this) {
                if (getRequestedConnectionIfActivated(uuid) != null ||
                        getConnectionIfActivated(uuid) != null ||
                        getDetectedIfActivated(uuid) == null ||
                        mDetectedMap.remove(uuid) == null ||
                        mRequestedConnectionMap.putIfAbsent(
                                uuid,
                                new DataWithTimeLimit<Socket>(CONNECTION_TIMEDOUT_MS, requestedSocket)) != null) {
                    return false;
                }
                return true;
            }
        }

        /**
         * Probes call this to choose between reporting a detection and completing a pending
         * connect.
         */
        public boolean isRequestedConnection(UUID uuid) {
            return getRequestedConnectionIfActivated(uuid) != null;
        }

        /**
         * Called from the probe that reached a peer with a pending request. It removes the probe's
         * scanning entry and the request, then swaps implementations so the caller's socket drives
         * the probe's live GATT connection. Example: the user holds A with impl a (no GATT) and
         * the probe P holds p (connected); after the swap A holds p and P holds a, so p's
         * callbacks now change the state A reports.
         */
        public boolean notifyConnected(Socket connectedSocket) {
            BluetoothLowEnergySocket.PeerInfo peerInfo = connectedSocket.getPeerInfo();
            if (peerInfo == null) {
                return false;
            }

            UUID uuid = peerInfo.getUuid();

            synchronized (this) {
                DataWithTimeLimit<Socket> dataWithTimeLimit = getRequestedConnectionIfActivated(uuid);
                if (dataWithTimeLimit == null) {
                    return false;
                }

                Socket requestedSocket = dataWithTimeLimit.getData();
                if (requestedSocket == null) {
                    return false;
                }

                // The device key is read from the probe's impl before the swap; after the swap
                // that impl belongs to the requested socket.
                if (connectedSocket.mSocketImpl == null ||
                        mScanningMap.remove(connectedSocket.mSocketImpl.mBluetoothDevice) == null ||
                        mRequestedConnectionMap.remove(uuid) == null) {
                    return false;
                }

                requestedSocket.swap(connectedSocket);

                if (mConnectionMap.putIfAbsent(uuid, requestedSocket) != null) {
                    return false;
                }

                return true;
            }
        }

        public void update() {
            cleanup();
        }

        /**
         * The four getters return the stored value only when its stage test below holds, so an
         * entry past its limit reads as absent even before cleanup removes it.
         */
        private DataWithTimeLimit<Socket> getScanningIfActivated(BluetoothDevice bluetoothDevice) {
            DataWithTimeLimit<Socket> dataWithTimeLimit = mScanningMap.get(bluetoothDevice);
            if (!isScanningActivated(dataWithTimeLimit)) {
                dataWithTimeLimit = null;
            }

            return dataWithTimeLimit;
        }

        private DataWithTimeLimit<Socket> getDetectedIfActivated(UUID uuid) {
            DataWithTimeLimit<Socket> dataWithTimeLimit = mDetectedMap.get(uuid);
            if (!isDetectedActivated(dataWithTimeLimit)) {
                dataWithTimeLimit = null;
            }

            return dataWithTimeLimit;
        }

        private DataWithTimeLimit<Socket> getRequestedConnectionIfActivated(UUID uuid) {
            DataWithTimeLimit<Socket> dataWithTimeLimit = mRequestedConnectionMap.get(uuid);
            if (!isRequestedConnectionActivated(dataWithTimeLimit)) {
                dataWithTimeLimit = null;
            }

            return dataWithTimeLimit;
        }

        private Socket getConnectionIfActivated(UUID uuid) {
            Socket socket = mConnectionMap.get(uuid);
            if (!isConnectionActivated(socket)) {
                socket = null;
            }

            return socket;
        }

        /**
         * A probe is live only while CONNECTING and within OPERATION_TASK_SCAN_TIMEDOUT_MS; any
         * other state ends it.
         */
        private boolean isScanningActivated(DataWithTimeLimit<Socket> dataWithTimeLimit) {
            if (dataWithTimeLimit == null) {
                return false;
            }

            Socket socket = dataWithTimeLimit.getData();
            if (socket == null) {
                return false;
            }

            BluetoothLowEnergySocket.State socketState = socket.getState();
            return socketState == BluetoothLowEnergySocket.State.CONNECTING &&
                    !dataWithTimeLimit.isExpired();
        }

        /**
         * OPEN entries count until either limit runs out; a CONNECTING socket counts regardless of
         * its limits.
         */
        private boolean isDetectedActivated(DataWithTimeLimit<Socket> dataWithTimeLimit) {
            if (dataWithTimeLimit == null) {
                return false;
            }

            Socket socket = dataWithTimeLimit.getData();
            if (socket == null) {
                return false;
            }

            BluetoothLowEnergySocket.State socketState = socket.getState();
            return (socketState == BluetoothLowEnergySocket.State.CONNECTING || (socketState == BluetoothLowEnergySocket.State.OPEN &&
                    !dataWithTimeLimit.isExpired()));
        }

        /**
         * A request waits up to CONNECTION_TIMEDOUT_MS while CONNECTING, and once ESTABLISHED the
         * limit no longer applies. Example: connect() at t=0 with no probe reaching the peer by
         * t=60000, so cleanup removes the request and aborts the socket, which has no GATT and
         * becomes CLOSED at once.
         */
        private boolean isRequestedConnectionActivated(DataWithTimeLimit<Socket> dataWithTimeLimit) {
            if (dataWithTimeLimit == null) {
                return false;
            }

            Socket socket = dataWithTimeLimit.getData();
            if (socket == null) {
                return false;
            }

            BluetoothLowEnergySocket.State socketState = socket.getState();
            return (socketState == BluetoothLowEnergySocket.State.ESTABLISHED || (socketState == BluetoothLowEnergySocket.State.CONNECTING &&
                    !dataWithTimeLimit.isExpired()));
        }

        /**
         * Connections have no time limit; they stay until the socket's state is other than
         * CONNECTING, ESTABLISHED or CLOSING.
         */
        private boolean isConnectionActivated(Socket socket) {
            if (socket == null) {
                return false;
            }

            BluetoothLowEnergySocket.State socketState = socket.getState();
            return (socketState == BluetoothLowEnergySocket.State.CONNECTING || socketState == BluetoothLowEnergySocket.State.ESTABLISHED || socketState == BluetoothLowEnergySocket.State.CLOSING);
        }

        /**
         * Sweeps the four maps in stage order, removing each entry whose stage test fails and
         * aborting its socket. Abort does nothing for a CLOSED socket, closes a socket without
         * GATT at once, and otherwise queues the teardown on the operation thread.
         * ConcurrentHashMap iterators are weakly consistent, so puts and removes from callback
         * threads during the sweep do not throw.
         */
        private void cleanup() {
            Iterator<Map.Entry<BluetoothDevice, DataWithTimeLimit<Socket>>> it = mScanningMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<BluetoothDevice, DataWithTimeLimit<Socket>> entry = it.next();
                DataWithTimeLimit<Socket> dataWithTimeLimit = entry.getValue();
                if (!isScanningActivated(dataWithTimeLimit)) {
                    it.remove();
                    if (dataWithTimeLimit != null) {
                        Socket socket = dataWithTimeLimit.getData();
                        if (socket != null) {
                            socket.abort();
                        }
                    }
                }
            }

            Iterator<Map.Entry<UUID, DataWithTimeLimit<Socket>>> it2 = mDetectedMap.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry<UUID, DataWithTimeLimit<Socket>> entry = it2.next();
                DataWithTimeLimit<Socket> dataWithTimeLimit = entry.getValue();
                if (!isDetectedActivated(dataWithTimeLimit)) {
                    it2.remove();
                    if (dataWithTimeLimit != null) {
                        Socket socket = dataWithTimeLimit.getData();
                        if (socket != null) {
                            socket.abort();
                        }
                    }
                }
            }

            it2 = mRequestedConnectionMap.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry<UUID, DataWithTimeLimit<Socket>> entry = it2.next();
                DataWithTimeLimit<Socket> dataWithTimeLimit = entry.getValue();
                if (!isRequestedConnectionActivated(dataWithTimeLimit)) {
                    it2.remove();
                    if (dataWithTimeLimit != null) {
                        Socket socket = dataWithTimeLimit.getData();
                        if (socket != null) {
                            socket.abort();
                        }
                    }
                }
            }

            Iterator<Map.Entry<UUID, Socket>> it3 = mConnectionMap.entrySet().iterator();
            while (it3.hasNext()) {
                Socket socket = it3.next().getValue();
                if (!isConnectionActivated(socket)) {
                    it3.remove();
                    if (socket != null) {
                        socket.abort();
                    }
                }
            }
        }

        /**
         * Pairs a value with a wall-clock limit and an optional count limit; a timeLimit of zero
         * or less disables the clock, and a timesLimit of zero, as the two-argument constructor
         * passes, disables counting. Example: (30000, 0) expires only when 30000 ms have passed,
         * however often incrementTimes is called.
         */
        private class DataWithTimeLimit<T> {
            public DataWithTimeLimit(long timeLimit, T data) {
                this(timeLimit, 0, data);
            }
            public DataWithTimeLimit(long timeLimit, int timesLimit, T data) {
                mElapsedTime = timeLimit <= 0 ? null : new ElapsedTime();
                mTimeLimit = timeLimit;
                mTimesLimit = timesLimit;
                mData = data;
            }

            public void incrementTimes() {
                ++mTimes;
            }

            public boolean isExpired() {
                return ((mTimesLimit > 0 && mTimesLimit <= mTimes) ||
                        (mElapsedTime != null && mElapsedTime.get() >= mTimeLimit));
            }

            public T getData() {
                return mData;
            }

            private final ElapsedTime mElapsedTime;
            private final long mTimeLimit;
            private final int mTimesLimit;
            private int mTimes;
            private final T mData;
        }

        private final ConcurrentMap<BluetoothDevice, DataWithTimeLimit<Socket>> mScanningMap;
        private final ConcurrentMap<UUID, DataWithTimeLimit<Socket>> mDetectedMap;
        private final ConcurrentMap<UUID, DataWithTimeLimit<Socket>> mRequestedConnectionMap;
        private final ConcurrentMap<UUID, Socket> mConnectionMap;
    }
    private final SocketMaps mSocketMaps = new SocketMaps();

    private Config mConfig;
    private Context mContext;

    private State mState = State.UNSUPPORTED;
    private ScanState mScanState = ScanState.INACTIVATED;
    /**
     * Random per Central instance; written to each peripheral inside the central advertisement
     * header as this side's identity.
     */
    private final UUID mUuid = UUID.randomUUID();

    /**
     * The handle given to callers. Every operation forwards to the current SocketImpl, which swap
     * can replace, so one Socket object can go from an idle detected socket to one that drives a
     * live GATT connection; the field is volatile so forwarding calls see a swap made on a
     * callback thread.
     */
    private class Socket extends BluetoothLowEnergySocket {
        private Socket(BluetoothDevice bluetoothDevice) {
            mSocketImpl = new SocketImpl(bluetoothDevice);
        }

        private Socket(BluetoothDevice bluetoothDevice, BluetoothLowEnergySocket.PeerInfo expectPeerInfo) {
            mSocketImpl = new SocketImpl(bluetoothDevice, expectPeerInfo);
        }

        /**
         * Starts a GATT probe; only an impl without peer info accepts it.
         */
        public boolean scan() {
            return mSocketImpl.scan();
        }

        // Locks both sockets in a fixed order to avoid deadlock.
        public void swap(Socket socket) {
            if (this == socket || socket == null) {
                return;
            }

            int thisHashCode = System.identityHashCode(this);
            int anotherHashCode = System.identityHashCode(socket);
            if ((thisHashCode > anotherHashCode) ||
                    (thisHashCode == anotherHashCode && mObjectId > socket.mObjectId)) {
                synchronized (this) {
                    synchronized (socket) {
                        internalSwap(socket);
                    }
                }
            } else if ((thisHashCode < anotherHashCode) ||
                    (thisHashCode == anotherHashCode && mObjectId < socket.mObjectId)) {
                synchronized (socket) {
                    synchronized (this) {
                        internalSwap(socket);
                    }
                }
            }
        }
        /**
         * Called only with both sockets' monitors held, from swap.
         */
        private void internalSwap(Socket socket) {
            SocketImpl socketImpl = mSocketImpl;
            mSocketImpl = socket.mSocketImpl;
            socket.mSocketImpl = socketImpl;
        }

        @Override
        public void destruct() {
            mSocketImpl.destruct();
        }

        @Override
        public BluetoothLowEnergySocket.PeerInfo getPeerInfo() {
            return mSocketImpl.getPeerInfo();
        }

        @Override
        public boolean connect() {
            return mSocketImpl.connect();
        }

        @Override
        public void close() {
            mSocketImpl.close();
        }

        @Override
        public boolean send(byte[] data) {
            return mSocketImpl.send(data);
        }

        @Override
        public byte[] recv() {
            return mSocketImpl.recv();
        }

        @Override
        public BluetoothLowEnergySocket.State getState() {
            return mSocketImpl.getState();
        }

        @Override
        protected void abort() {
            mSocketImpl.abort();
        }

        /**
         * Two handles are equal when their current implementations are equal; each impl reference
         * is read once, so a concurrent swap cannot change it between the null check and the
         * comparison.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (other == null) {
                return false;
            } else if (!(other instanceof Socket)) {
                return super.equals(other);
            }

            Socket another = (Socket)other;
            SocketImpl socketImpl = mSocketImpl;
            SocketImpl anotherSocketImpl = another.mSocketImpl;

            if (socketImpl == null) {
                return anotherSocketImpl == null;
            }

            return socketImpl.equals(anotherSocketImpl);
        }

        /**
         * Follows the current implementation and therefore changes after a swap or any change of
         * the impl's fields; a Socket should not be kept as a key in a hash-based collection.
         */
        @Override
        public int hashCode() {
            SocketImpl socketImpl = mSocketImpl;
            return (socketImpl == null ? 0 : socketImpl.hashCode());
        }

        /**
         * Per-connection state: OPEN, then CONNECTING through scan or connect, ESTABLISHED once
         * the central advertisement write completes, then CLOSING and CLOSED. Public methods and
         * GATT callbacks lock the impl, while long waits run on the operation thread outside the
         * lock so callbacks can advance the state meanwhile.
         */
        private class SocketImpl {
            private SocketImpl(BluetoothDevice bluetoothDevice) {
                if (bluetoothDevice == null) {
                    mState = BluetoothLowEnergySocket.State.CLOSED;
                }

                mBluetoothDevice = bluetoothDevice;
                mState = BluetoothLowEnergySocket.State.OPEN;
            }

            private SocketImpl(BluetoothDevice bluetoothDevice, BluetoothLowEnergySocket.PeerInfo expectPeerInfo) {
                if (bluetoothDevice == null || expectPeerInfo == null) {
                    mState = BluetoothLowEnergySocket.State.CLOSED;
                }

                mBluetoothDevice = bluetoothDevice;
                mPeerInfo = expectPeerInfo;
                mState = BluetoothLowEnergySocket.State.OPEN;
            }

            public void destruct() {
                abort();
            }

            public BluetoothLowEnergySocket.PeerInfo getPeerInfo() {
                return mPeerInfo;
            }

            /**
             * Probe path for an impl that does not yet know its peer. The state becomes CONNECTING
             * before internalScan is queued at priority 0, and OPEN is restored if the queue
             * refuses or throws, so a failed call leaves the impl usable.
             */
            public synchronized boolean scan() {
                if (mState != BluetoothLowEnergySocket.State.OPEN || mPeerInfo != null) {
                    return false;
                }

                mState = BluetoothLowEnergySocket.State.CONNECTING;

                try {
                    if (!mOperationQueue.offer(new PriorityQueueFifoEntry<Runnable>(
                            0,
                            new Runnable() {
                                @Override
                                public void run() {
                                    internalScan();
                                }
                            }
                    ))) {
                        mState = BluetoothLowEnergySocket.State.OPEN;
                        return false;
                    }
                } catch (Exception e) {
                    mState = BluetoothLowEnergySocket.State.OPEN;
                    return false;
                }

                return true;
            }

            /**
             * Connect path for a detected socket that already carries peer info. No GATT call
             * happens here; the link is made when a later probe of the same peer calls
             * notifyConnected and swaps its live impl into this socket.
             */
            public synchronized boolean connect() {
                if (mState != BluetoothLowEnergySocket.State.OPEN || mPeerInfo == null) {
                    return false;
                }

                // Set before requestConnection because requested entries are only kept while
                // CONNECTING or ESTABLISHED; a refusal puts OPEN back.
                mState = BluetoothLowEnergySocket.State.CONNECTING;

                if (!mSocketMaps.requestConnection(Socket.this)) {
                    mState = BluetoothLowEnergySocket.State.OPEN;
                    return false;
                }

                return true;
            }

            /**
             * Does nothing once CLOSING or CLOSED. Without a GATT the impl goes straight to
             * CLOSED; with one, internalClose is queued at priority 1, and a refused or failed
             * offer falls back to an immediate teardown.
             */
            public synchronized void close() {
                if (mState == BluetoothLowEnergySocket.State.CLOSING || mState == BluetoothLowEnergySocket.State.CLOSED) {
                    return;
                }

                if (mBluetoothGatt == null) {
                    internalAbortWithoutWait();
                    return;
                }

                mState = BluetoothLowEnergySocket.State.CLOSING;

                try {
                    if (!mOperationQueue.offer(new PriorityQueueFifoEntry<Runnable>(
                            1,
                            new Runnable() {
                                @Override
                                public void run() {
                                    internalClose();
                                }
                            }
                    ))) {
                        internalAbortWithoutWait();
                    }
                } catch (Exception e) {
                    internalAbortWithoutWait();
                }
            }

            /**
             * Accepts a payload of 1 to mMtu bytes while ESTABLISHED. Example: after MTU 512 is
             * negotiated mMtu is 509, so 509 bytes pass and 510 are refused; before negotiation
             * the limit is 20. The result is true only if the state is still ESTABLISHED after
             * requestSend, which aborts on a failed write.
             */
            public synchronized boolean send(byte[] data) {
                if (mState != BluetoothLowEnergySocket.State.ESTABLISHED ||
                        data.length == 0 ||
                        data.length > mMtu) {
                    return false;
                }

                // Locks mSendQueue inside the impl lock, the same order requestSend uses; at most
                // MAX_SEND_QUEUE_SIZE payloads wait.
                synchronized (mSendQueue) {
                    if (mSendQueue.size() >= MAX_SEND_QUEUE_SIZE ||
                            !mSendQueue.offer(data)) {
                        return false;
                    }
                }

                requestSend();

                return mState == BluetoothLowEnergySocket.State.ESTABLISHED;
            }

            /**
             * Returns the next downlink payload, or null when none is queued; data received before
             * a close can still be read while CLOSING but not once CLOSED.
             */
            public synchronized byte[] recv() {
                return (mState != BluetoothLowEnergySocket.State.ESTABLISHED && mState != BluetoothLowEnergySocket.State.CLOSING) ? null : mRecvQueue.poll();
            }

            public BluetoothLowEnergySocket.State getState() {
                return mState;
            }

            /**
             * Forced teardown. Without a GATT the impl is CLOSED at once; otherwise the state
             * becomes CLOSING and internalAbort is queued at priority 2, ahead of pending closes
             * and probes. Callbacks call this while holding the impl lock, so it only queues; the
             * disconnect itself runs on the operation thread.
             */
            protected synchronized void abort() {
                if (mState == BluetoothLowEnergySocket.State.CLOSED) {
                    return;
                }

                if (mBluetoothGatt == null) {
                    internalAbortWithoutWait();
                    return;
                }

                mState = BluetoothLowEnergySocket.State.CLOSING;

                try {
                    if (!mOperationQueue.offer(new PriorityQueueFifoEntry<Runnable>(
                            2,
                            new Runnable() {
                                @Override
                                public void run() {
                                    internalAbort();
                                }
                            }
                    ))) {
                        internalAbortWithoutWait();
                    }
                } catch (Exception e) {
                    internalAbortWithoutWait();
                }
            }

            /**
             * Keeps at most one uplink write in flight: mSendingUplink is set before a write and
             * cleared in onCharacteristicWrite, which calls here again, so queued payloads go out
             * in order, one per completed write. When the queue is empty or a step fails, the
             * catch clears the flag so the next send can start a write.
             */
            private synchronized void requestSend() {
                if (mUplinkCharacteristic == null) {
                    abort();
                    return;
                }

                synchronized (mSendQueue) {
                    if (!mSendingUplink.compareAndSet(false, true)) {
                        return;
                    }

                    try {
                        byte[] data = mSendQueue.poll();
                        if (data == null) {
                            throw new Exception();
                        }

                        if (!mUplinkCharacteristic.setValue(data)) {
                            abort();
                            throw new Exception();
                        }

                        mUplinkCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                        if (!mBluetoothGatt.writeCharacteristic(mUplinkCharacteristic)) {
                            abort();
                            throw new Exception();
                        }
                    } catch (Throwable e) {
                        mSendingUplink.set(false);
                    }
                }
            }

            /**
             * Runs on the operation thread. Opens the GATT connection without auto-connect, then
             * busy-waits outside the impl lock while the state stays CONNECTING, so callbacks on
             * other threads can move it on. If nothing does within SCAN_TIMEDOUT_MS the probe is
             * closed. Because the wait blocks the operation thread, each probe can hold up the
             * queue for about 5000 ms.
             */
            private void internalScan() {
                synchronized (this) {
                    if (mBluetoothGatt != null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    } else if (mState != BluetoothLowEnergySocket.State.CONNECTING) {
                        return;
                    } else if (mPeerInfo != null) {
                        abort();
                        return;
                    }

                    mBluetoothGatt = mBluetoothDevice.connectGatt(
                            mContext,
                            false,
                            mBluetoothGattCallback
                    );

                    if (mBluetoothGatt == null) {
                        abort();
                        return;
                    }
                }

                try {
                    ElapsedTime elapsedTime = new ElapsedTime();

                    while (mState == BluetoothLowEnergySocket.State.CONNECTING) {
                        if (elapsedTime.get() >= SCAN_TIMEDOUT_MS) {
                            close();
                            return;
                        }

                        Thread.sleep(THREAD_BUSY_WAIT_SLEEP_MS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            /**
             * Runs on the operation thread for a queued close. Without a GATT it closes at once;
             * when no successful connection-state callback has arrived (mStartedConnection false)
             * it takes the abort path, which closes the GATT and pauses ABORTING_WAIT_MS;
             * otherwise it asks for a disconnect under the lock.
             */
            private void internalClose() {
                synchronized (this) {
                    if (mState == BluetoothLowEnergySocket.State.CLOSED) {
                        return;
                    } else if (mBluetoothGatt == null) {
                        internalAbortWithoutWait();
                        return;
                    } else if (!mStartedConnection) {
                        internalAbort();
                        return;
                    }
                    mBluetoothGatt.disconnect();
                }

                // Also waits without the lock. The STATE_DISCONNECTED callback moves the state off
                // CLOSING and ends this loop; an abort queued behind it could not, so a close that
                // gets no answer within SCAN_TIMEDOUT_MS is aborted here.
                try {
                    ElapsedTime elapsedTime = new ElapsedTime();
                    while (mState == BluetoothLowEnergySocket.State.CLOSING) {
                        if (elapsedTime.get() >= SCAN_TIMEDOUT_MS) {
                            internalAbortWithoutWait();
                            return;
                        }
                        Thread.sleep(THREAD_BUSY_WAIT_SLEEP_MS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            /**
             * The ABORTING_WAIT_MS pause happens only when a GATT connection was closed; an impl
             * without one costs no wait.
             */
            private void internalAbort() {
                if (internalAbortWithoutWait()) {
                    try {
                        Thread.sleep(ABORTING_WAIT_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            /**
             * Disconnects and closes the GATT if there is one and sets CLOSED directly, without
             * waiting for a disconnect callback; returns whether a GATT was closed, which decides
             * internalAbort's pause.
             */
            private synchronized boolean internalAbortWithoutWait() {
                boolean ret = false;

                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    ret = true;
                }
                mState = BluetoothLowEnergySocket.State.CLOSED;

                return ret;
            }

            /**
             * Compares every field, null-aware; equals calls it with both impl locks held.
             */
            private boolean internalEquals(SocketImpl another) {
                return ((mBluetoothDevice == null ? another.mBluetoothDevice == null : mBluetoothDevice.equals(another.mBluetoothDevice)) &&
                        (mBluetoothGatt == null ? another.mBluetoothGatt == null : mBluetoothGatt.equals(another.mBluetoothGatt)) &&
                        (mUplinkCharacteristic == null ? another.mUplinkCharacteristic == null : mUplinkCharacteristic.equals(another.mUplinkCharacteristic)) &&
                        (mDownlinkCharacteristic == null ? another.mDownlinkCharacteristic == null : mDownlinkCharacteristic.equals(another.mDownlinkCharacteristic)) &&
                        (mPeerInfo == null ? another.mPeerInfo == null : mPeerInfo.equals(another.mPeerInfo)) &&
                        (mSendQueue == null ? another.mSendQueue == null : mSendQueue.equals(another.mSendQueue)) &&
                        (mRecvQueue == null ? another.mRecvQueue == null : mRecvQueue.equals(another.mRecvQueue)) &&
                        (mSendingUplink == null ? another.mSendingUplink == null : mSendingUplink.equals(another.mSendingUplink)) &&
                        (mMtu == another.mMtu) &&
                        (mState == null ? another.mState == null : mState.equals(another.mState)) &&
                        mStartedConnection == another.mStartedConnection);
            }

            /**
             * Locks both impls by identity hash with mObjectId as tie-breaker, the same order
             * Socket.swap uses, so two threads comparing the same pair cannot deadlock.
             */
            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                } else if (other == null) {
                    return false;
                } else if (!(other instanceof Socket.SocketImpl)) {
                    return super.equals(other);
                }

                SocketImpl another = (SocketImpl)other;

                int thisHashCode = System.identityHashCode(this);
                int anotherHashCode = System.identityHashCode(another);
                if ((thisHashCode > anotherHashCode) ||
                        (thisHashCode == anotherHashCode && mObjectId > another.mObjectId)) {
                    synchronized (this) {
                        synchronized (another) {
                            return internalEquals(another);
                        }
                    }
                } else if ((thisHashCode < anotherHashCode) ||
                        (thisHashCode == anotherHashCode && mObjectId < another.mObjectId)) {
                    synchronized (another) {
                        synchronized (this) {
                            return internalEquals(another);
                        }
                    }
                }

                return false;
            }

            /**
             * Reads each field once into a local and sums the hashes without locking; the value
             * changes whenever state, MTU, GATT or peer info change.
             */
            @Override
            public int hashCode() {
                BluetoothGatt gatt = mBluetoothGatt;
                BluetoothGattCharacteristic uplinkCharacteristic = mUplinkCharacteristic;
                BluetoothGattCharacteristic downlinkCharacteristic = mDownlinkCharacteristic;
                BluetoothLowEnergySocket.PeerInfo peerInfo = mPeerInfo;
                Queue<byte[]> sendQueue = mSendQueue;
                Queue<byte[]> recvQueue = mRecvQueue;
                AtomicBoolean sendingUplink = mSendingUplink;
                int mtu = mMtu;
                BluetoothLowEnergySocket.State state = mState;
                boolean startedConnection = mStartedConnection;

                return (
                        (mBluetoothDevice == null ? 0 : mBluetoothDevice.hashCode()) +
                                (gatt == null ? 0 : gatt.hashCode()) +
                                (uplinkCharacteristic == null ? 0 : uplinkCharacteristic.hashCode()) +
                                (downlinkCharacteristic == null ? 0 : downlinkCharacteristic.hashCode()) +
                                (peerInfo == null ? 0 : peerInfo.hashCode()) +
                                (sendQueue == null ? 0 : sendQueue.hashCode()) +
                                (recvQueue == null ? 0 : recvQueue.hashCode()) +
                                (sendingUplink == null ? 0 : sendingUplink.hashCode()) +
                                mtu +
                                (state == null ? 0 : state.hashCode()) +
                                (startedConnection ? 1 : 0)
                );
            }

            /**
             * Each callback runs under the impl lock and only logs events for a GATT other than
             * mBluetoothGatt. The usual order is connected, discoverServices,
             * onServicesDiscovered, requestMtu, onMtuChanged, a read of the peripheral
             * advertisement when the peer is unknown, writeDescriptorDownlink, onDescriptorWrite
             * writing the central advertisement, and onCharacteristicWrite setting ESTABLISHED. A
             * probe of a peer without a pending connect stops once the peer is known, by reporting
             * it and closing.
             */
            private class BluetoothGattCallbackImpl extends BluetoothGattCallback {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Logger.d(TAG, "ConnectionStateChange: gatt = " + gatt.toString() + ", status = " + status + ", newState = " + newState);

                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. (mBluetoothGatt = " + mBluetoothGatt.toString() + ", gatt = " + gatt.toString() + ")");
                        } else if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                        } else {
                            // Records that the stack answered at least once with success;
                            // internalClose uses it to choose between waiting for a disconnect and
                            // aborting.
                            mStartedConnection = true;
                            switch (newState) {
                                case BluetoothProfile.STATE_CONNECTED:
                                    if (mState == BluetoothLowEnergySocket.State.CONNECTING) {
                                        // A refused priority request is only logged; discovery
                                        // still goes ahead.
                                        if (!mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                                            Logger.e(TAG, "Failed to request connection priority.");
                                        }

                                        if (!mBluetoothGatt.discoverServices()) {
                                            Logger.d(TAG, "Failed to discover services.");
                                            close();
                                        }
                                    } else {
                                        // A connection reported after the state left CONNECTING,
                                        // for example after internalScan timed out and closed, is
                                        // torn down.
                                        abort();
                                    }
                                    break;
                                case BluetoothProfile.STATE_CONNECTING:
                                case BluetoothProfile.STATE_DISCONNECTING:
                                    break;
                                case BluetoothProfile.STATE_DISCONNECTED:
                                    // This ends internalClose's wait: the state leaves CLOSING for
                                    // CLOSED and the GATT is closed. A disconnect in any other
                                    // state is unexpected and aborts.
                                    if (mState == BluetoothLowEnergySocket.State.CLOSING || mState == BluetoothLowEnergySocket.State.CLOSED) {
                                        mBluetoothGatt.close();
                                        mState = BluetoothLowEnergySocket.State.CLOSED;
                                    } else {
                                        abort();
                                    }
                                    break;
                                default:
                                    Logger.e(TAG, "Unknown newState of onConnectionStateChange. (newState = " + newState + ")");
                                    abort();
                                    break;
                            }
                        }
                    }
                }

                /**
                 * Completion of enabling downlink notifications, handled only in CONNECTING: the
                 * descriptor must be the CONFIG_UUID one, then this side's header with mUuid,
                 * service id, id and attributes is written to the central advertisement
                 * characteristic, and the uplink characteristic is kept for send. In other states
                 * the event is ignored.
                 */
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. (mBluetoothGatt = " + mBluetoothGatt + ", gatt = " + gatt + ")");
                        } else if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                        } else if (mState == BluetoothLowEnergySocket.State.CONNECTING) {
                            if (!descriptor.getUuid().equals(UUID.fromString(CONFIG_UUID))) {
                                abort();
                                return;
                            }

                            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                            if (service == null) {
                                abort();
                                return;
                            }

                            BluetoothGattCharacteristic uplinkCharacteristic = service.getCharacteristic(UUID.fromString(mConfig.getUplinkUuid()));
                            BluetoothGattCharacteristic centralAdvertisementCharacteristic = service.getCharacteristic(UUID.fromString(mConfig.getCentralAdvertisementUuid()));
                            if (centralAdvertisementCharacteristic == null || uplinkCharacteristic == null) {
                                abort();
                            } else {
                                AdvertisementHeader advertisementHeader = new AdvertisementHeader(mUuid, mConfig.getServiceId(), mConfig.getId(), mConfig.getAttribute());

                                byte[] serializedData = advertisementHeader.serialize();
                                if (serializedData == null) {
                                    abort();
                                } else if (!centralAdvertisementCharacteristic.setValue(serializedData)) {
                                    abort();
                                } else if (!mBluetoothGatt.writeCharacteristic(centralAdvertisementCharacteristic)) {
                                    abort();
                                } else {
                                    mUplinkCharacteristic = uplinkCharacteristic;
                                }
                            }
                        }
                    }
                }

                /**
                 * The handshake goes on whether or not negotiation succeeded: an unknown peer's
                 * advertisement is read, a known peer gets downlink notifications enabled. On
                 * success mMtu is the negotiated value minus 3, so 512 gives 509; a failed status
                 * or a value of 3 or less keeps the previous mMtu.
                 */
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. (mBluetoothGatt = " + mBluetoothGatt + ", gatt = " + gatt + ")");
                        } else {
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                // suppress error
                            } else if (mtu <= 3) {
                                Logger.e(TAG, "Unknown error. (mtu = " + mtu + ")");
                            } else {
                                mMtu = mtu - 3;
                                Logger.d(TAG, "Changed MTU. (mtu = " + mMtu + ")");
                            }

                            if (mPeerInfo == null) {
                                readCharacteristicPeripheralAdvertisement();
                            } else {
                                writeDescriptorDownlink();
                            }
                        }
                    }
                }

                /**
                 * For a peer not yet known, tries to recognize it from the descriptors of the
                 * peripheral advertisement characteristic, looking up each descriptor UUID as a
                 * peer UUID among detected entries. On a match the peer is either reported again
                 * and the probe closed, or handed to a pending connect. Without a match mPeerInfo
                 * stays null and the advertisement is read after the MTU step.
                 */
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. (mBluetoothGatt = " + mBluetoothGatt + ", gatt = " + gatt + ")");
                        } else if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                        } else {
                            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                            if (service == null) {
                                abort();
                            } else {
                                if (mPeerInfo == null) {
                                    BluetoothGattCharacteristic peripheralAdvertisementCharacteristic = service.getCharacteristic(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()));
                                    if (peripheralAdvertisementCharacteristic == null) {
                                        abort();
                                        return;
                                    }

                                    List<BluetoothGattDescriptor> descriptorList = peripheralAdvertisementCharacteristic.getDescriptors();
                                    if (descriptorList == null || descriptorList.isEmpty()) {
                                        abort();
                                        return;
                                    }

                                    BluetoothLowEnergySocket.PeerInfo peerInfo = null;
                                    for (BluetoothGattDescriptor descriptor : descriptorList) {
                                        peerInfo = mSocketMaps.getPeerInfoFromDetected(descriptor.getUuid());
                                        if (peerInfo != null) {
                                            mPeerInfo = peerInfo;

                                            Logger.d(TAG, "Detected peripheral. (" +
                                                    "device = " + mBluetoothDevice.toString() +
                                                    ", uuid = " + mPeerInfo.getUuid() +
                                                    ", id = " + mPeerInfo.getId() +
                                                    ", attribute = " + mPeerInfo.getAttribute().toString() +
                                                    ")");

                                            if (!mSocketMaps.isRequestedConnection(mPeerInfo.getUuid())) {
                                                if (!mSocketMaps.notifyDetected(mBluetoothDevice, mPeerInfo)) {
                                                    Logger.d(TAG, "Unknown error.");
                                                    abort();
                                                    return;
                                                }

                                                // Re-detection ends the probe here; close queues
                                                // internalClose, and internalScan's wait ends
                                                // because the state is no longer CONNECTING.
                                                close();

                                                return;
                                            } else if (!mSocketMaps.notifyConnected(Socket.this)) {
                                                abort();
                                                return;
                                            }

                                            Logger.d(TAG, "Connected peripheral. (" +
                                                    "device = " + mBluetoothDevice.toString() +
                                                    ", uuid = " + mPeerInfo.getUuid() +
                                                    ", id = " + mPeerInfo.getId() +
                                                    ", attribute = " + mPeerInfo.getAttribute().toString() +
                                                    ")");

                                            break;
                                        }
                                    }
                                }

                                // A refused MTU request continues directly, since the handshake
                                // otherwise advances only from onMtuChanged.
                                if (!mBluetoothGatt.requestMtu(REQUEST_ATT_MTU)) {
                                    Logger.e(TAG, "Failed to request mtu.");
                                    if (mPeerInfo == null) {
                                        readCharacteristicPeripheralAdvertisement();
                                    } else {
                                        writeDescriptorDownlink();
                                    }
                                }
                            }
                        }
                    }
                }

                /**
                 * Downlink notifications are queued for recv only while ESTABLISHED; earlier ones
                 * are dropped. A notification on any other characteristic, or one arriving when
                 * MAX_RECV_QUEUE_SIZE payloads are waiting, aborts the whole connection instead of
                 * dropping data.
                 */
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. (mBluetoothGatt = " + mBluetoothGatt + ", gatt = " + gatt + ")");
                        } else if (mState != BluetoothLowEnergySocket.State.ESTABLISHED) {
                            return;
                        } else if (mDownlinkCharacteristic == null || !characteristic.getUuid().equals(mDownlinkCharacteristic.getUuid())) {
                            abort();
                        } else {
                            synchronized (mRecvQueue) {
                                if (mRecvQueue.size() >= MAX_RECV_QUEUE_SIZE) {
                                    Logger.e(TAG, "Recv queue is full.");
                                    abort();
                                } else if (!mRecvQueue.offer(characteristic.getValue())) {
                                    Logger.e(TAG, "Failed to offer recv queue.");
                                    abort();
                                }
                            }
                        }
                    }
                }

                /**
                 * Parses the peripheral advertisement header read after the MTU step; a malformed
                 * header raises IllegalArgumentException and aborts. With the peer known, the same
                 * choice as in onServicesDiscovered follows: report and close, or complete a
                 * pending connect and continue with writeDescriptorDownlink.
                 */
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. (mBluetoothGatt = " + mBluetoothGatt + ", gatt = " + gatt + ")");
                        } else if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                        } else if (mState == BluetoothLowEnergySocket.State.CONNECTING) {
                            if (!characteristic.getUuid().equals(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()))) {
                                abort();
                                return;
                            }

                            try {
                                AdvertisementHeader advertisementHeader = new AdvertisementHeader(characteristic.getValue());

                                // A peripheral whose header carries another service id is rejected
                                // even though it exposes the configured service UUID.
                                if (!advertisementHeader.getServiceId().equals(mConfig.getServiceId())) {
                                    abort();
                                    return;
                                }

                                BluetoothLowEnergySocket.PeerInfo peerInfo = new BluetoothLowEnergySocket.PeerInfo(advertisementHeader.getUuid(), advertisementHeader.getId(), advertisementHeader.getAttribute());

                                if (mPeerInfo != null && !mPeerInfo.equals(peerInfo)) {
                                    Logger.e(TAG, "Unknown error.");
                                    abort();
                                    return;
                                }

                                mPeerInfo = peerInfo;

                                Logger.d(TAG, "Detected peripheral. (" +
                                        "device = " + mBluetoothDevice.toString() +
                                        ", uuid = " + mPeerInfo.getUuid() +
                                        ", id = " + mPeerInfo.getId() +
                                        ", attribute = " + mPeerInfo.getAttribute().toString() +
                                        ")");

                                if (!mSocketMaps.isRequestedConnection(mPeerInfo.getUuid())) {
                                    if (!mSocketMaps.notifyDetected(mBluetoothDevice, mPeerInfo)) {
                                        Logger.d(TAG, "Unknown error.");
                                        abort();
                                        return;
                                    }

                                    close();

                                    return;
                                } else if (!mSocketMaps.notifyConnected(Socket.this)) {
                                    abort();
                                    return;
                                }

                                Logger.d(TAG, "Connected peripheral. (" +
                                        "device = " + mBluetoothDevice.toString() +
                                        ", uuid = " + mPeerInfo.getUuid() +
                                        ", id = " + mPeerInfo.getId() +
                                        ", attribute = " + mPeerInfo.getAttribute().toString() +
                                        ")");
                            } catch (IllegalArgumentException e) {
                                Logger.e(TAG, "Failed to deserialize advertisement header.");
                                e.printStackTrace();
                                abort();
                                return;
                            }

                            writeDescriptorDownlink();
                        }
                    }
                }

                /**
                 * Serves two stages. In CONNECTING, completion of the central advertisement write
                 * finishes the handshake; in ESTABLISHED, completion of an uplink write frees the
                 * single in-flight slot and starts the next queued payload. A failed status in any
                 * state aborts.
                 */
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. (mBluetoothGatt = " + mBluetoothGatt + ", gatt = " + gatt + ")");
                        } else if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                        } else if (mState == BluetoothLowEnergySocket.State.CONNECTING) {
                            if (!characteristic.getUuid().equals(UUID.fromString(mConfig.getCentralAdvertisementUuid()))) {
                                abort();
                            } else {
                                // Leaving CONNECTING here also ends the busy-wait in internalScan
                                // on the operation thread.
                                mState = BluetoothLowEnergySocket.State.ESTABLISHED;

                                Logger.d(TAG, "Established peripheral. (" +
                                        "device = " + mBluetoothDevice.toString() +
                                        ", uuid = " + mPeerInfo.getUuid() +
                                        ", id = " + mPeerInfo.getId() +
                                        ", attribute = " + mPeerInfo.getAttribute().toString() +
                                        ")");
                            }
                        } else if (mState == BluetoothLowEnergySocket.State.ESTABLISHED) {
                            if (mUplinkCharacteristic == null || !characteristic.getUuid().equals(mUplinkCharacteristic.getUuid())) {
                                abort();
                            } else {
                                mSendingUplink.set(false);

                                requestSend();
                            }
                        }
                    }
                }

                /**
                 * Issues the read whose result arrives in onCharacteristicRead; a missing service
                 * or characteristic, or a refused read, aborts.
                 */
                private void readCharacteristicPeripheralAdvertisement() {
                    synchronized (SocketImpl.this) {
                        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                        if (service == null) {
                            abort();
                        } else {
                            BluetoothGattCharacteristic peripheralAdvertisementCharacteristic = service.getCharacteristic(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()));
                            if (peripheralAdvertisementCharacteristic == null) {
                                abort();
                            } else if (!mBluetoothGatt.readCharacteristic(peripheralAdvertisementCharacteristic)) {
                                abort();
                            }
                        }
                    }
                }

                /**
                 * Enables notifications locally with setCharacteristicNotification, then writes
                 * ENABLE_NOTIFICATION_VALUE into the downlink's CONFIG_UUID descriptor; completion
                 * arrives in onDescriptorWrite. mDownlinkCharacteristic is set only after the
                 * write was accepted, and onCharacteristicChanged accepts notifications only for
                 * its UUID.
                 */
                private void writeDescriptorDownlink() {
                    synchronized (SocketImpl.this) {
                        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                        if (service == null) {
                            abort();
                        } else {
                            BluetoothGattCharacteristic downlinkCharacteristic = service.getCharacteristic(UUID.fromString(mConfig.getDownlinkUuid()));
                            if (downlinkCharacteristic == null) {
                                abort();
                            } else if (!mBluetoothGatt.setCharacteristicNotification(downlinkCharacteristic, true)) {
                                abort();
                            } else {
                                BluetoothGattDescriptor downlinkDescriptor = downlinkCharacteristic.getDescriptor(UUID.fromString(CONFIG_UUID));
                                if (downlinkDescriptor == null) {
                                    abort();
                                } else if (!downlinkDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                    abort();
                                } else if (!mBluetoothGatt.writeDescriptor(downlinkDescriptor)) {
                                    abort();
                                } else {
                                    mDownlinkCharacteristic = downlinkCharacteristic;
                                }
                            }
                        }
                    }
                }
            }

            /**
             * One callback object per impl, so GATT events keep reaching the impl that opened the
             * connection after a swap moves it under another Socket.
             */
            private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallbackImpl();

            /**
             * Tie-breaker for the lock order in equals when identity hashes match.
             */
            private final long mObjectId = mNextSocketImplObjectId.getAndIncrement();

            private final BluetoothDevice mBluetoothDevice;
            private volatile BluetoothGatt mBluetoothGatt;
            private volatile BluetoothGattCharacteristic mUplinkCharacteristic;
            private volatile BluetoothGattCharacteristic mDownlinkCharacteristic;
            private volatile BluetoothLowEnergySocket.PeerInfo mPeerInfo;
            private Queue<byte[]> mSendQueue = new ConcurrentLinkedQueue<byte[]>();
            private Queue<byte[]> mRecvQueue = new ConcurrentLinkedQueue<byte[]>();
            private AtomicBoolean mSendingUplink = new AtomicBoolean(false);
            /**
             * Largest payload send accepts; 20 until onMtuChanged stores a negotiated value.
             */
            private volatile int mMtu = 20;
            private volatile BluetoothLowEnergySocket.State mState = BluetoothLowEnergySocket.State.OPEN;
            private volatile boolean mStartedConnection = false;

            private static final String CONFIG_UUID = "00002902-0000-1000-8000-00805F9B34FB";
            /**
             * send refuses payloads once this many are waiting.
             */
            private static final int MAX_SEND_QUEUE_SIZE = 100;
            /**
             * A downlink notification arriving when this many payloads are unread aborts the
             * connection.
             */
            private static final int MAX_RECV_QUEUE_SIZE = 1000;
            /**
             * ATT MTU asked for in onServicesDiscovered; the stack may grant less, which
             * onMtuChanged stores.
             */
            private static final int REQUEST_ATT_MTU = 512;
        }

        private volatile SocketImpl mSocketImpl;

        private final long mObjectId = mNextSocketObjectId.getAndIncrement();
    }

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Single job queue drained only by mOperationThread; PriorityQueueFifoEntry orders it as
     * aborts, then closes, then probes, each in arrival order.
     */
    private final BlockingQueue<PriorityQueueFifoEntry<Runnable>> mOperationQueue = new PriorityBlockingQueue<PriorityQueueFifoEntry<Runnable>>();

    /**
     * Each cycle lets a running scan reach PASSIVE_SCAN_PERIOD_MS, stops it, runs queued jobs for
     * at least OPERATION_PERIOD_MIN_MS, restarts the scan if enabled and then runs cleanup. Probes
     * queued by scan results wait for the next window, so this thread opens GATT connections only
     * while its scan is stopped.
     */
    private final Thread mOperationThread = new Thread(new Runnable() {
        @Override
        public void run() {
            ElapsedTime elapsedTime = new ElapsedTime();

            while (true) {
                try {
                    if (mScanTime != null) {
                        // Example: a scan started at t=0 and reaching here at t=500 sleeps 1500
                        // ms; on the first cycle mScanTime is null and there is no wait.
                        long timeout = PASSIVE_SCAN_PERIOD_MS - mScanTime.get();
                        if (timeout > 0) {
                            Thread.sleep(timeout);
                        }
                    }

                    internalStopScan();

                    elapsedTime.reset();

                    while (true) {
                        long timeout = elapsedTime.get();
                        // Example: 1200 ms into the window the poll waits up to 3800 ms. Once 5000
                        // ms have passed the timeout is 0, so jobs already queued still run back
                        // to back and the window ends at the first empty poll; a window therefore
                        // grows while jobs keep arriving or a job blocks.
                        timeout = timeout >= OPERATION_PERIOD_MIN_MS ? 0 : OPERATION_PERIOD_MIN_MS - timeout;

                        PriorityQueueFifoEntry<Runnable> operation = mOperationQueue.poll(timeout, TimeUnit.MILLISECONDS);
                        if (operation == null) {
                            break;
                        }

                        // Jobs run on this thread; an exception goes to the outer catch, which
                        // prints it and starts a new cycle, skipping this cycle's scan restart and
                        // cleanup.
                        operation.getData().run();
                    }

                    if (mScanState == ScanState.ACTIVATING || mScanState == ScanState.ACTIVATED) {
                        // Detection counters advance once per restart, right before it.
                        mSocketMaps.updateDetectedTimer();
                        internalStartScan();
                    }

                    // Runs every cycle even with scanning off, so requests and probes still time
                    // out.
                    mSocketMaps.update();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * Turns each matching scan result into a probe: skips devices with a live probe, checks the
     * advertised service UUIDs, creates a Socket without peer info, queues its GATT probe and
     * records it in the scanning map.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Logger.d(TAG, "ScanResult: callbackType = " + callbackType + ", result = " + result.toString());

            BluetoothDevice bluetoothDevice = result.getDevice();
            if (mSocketMaps.isScanning(bluetoothDevice)) {
                return;
            }

            boolean found = false;
            // Repeats the service check of the scan filter against the result's own scan record.
            List<ParcelUuid> parcelUuids = result.getScanRecord().getServiceUuids();
            for (ParcelUuid parcelUuid : parcelUuids) {
                if (parcelUuid.equals(ParcelUuid.fromString(mConfig.getServiceUuid()))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return;
            }

            Socket socket = new Socket(bluetoothDevice);
            if (!socket.scan()) {
                return;
            }

            // An entry already present for the device, such as an expired probe cleanup has not
            // yet removed, makes the new probe abort; having no GATT it becomes CLOSED at once,
            // and its queued internalScan then finds the state no longer CONNECTING and returns.
            if (!mSocketMaps.notifyStartedScan(bluetoothDevice, socket)) {
                Logger.d(TAG, "Unknown error.");
                socket.abort();
                return;
            }

            Logger.d(TAG, "Scanning for device. (device = " + bluetoothDevice.toString() + ")");
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                Logger.d(TAG, "BatchScanResults: result = " + result.toString());
            }
        }

        // Only resets the scan state; mScanTime stays set, so the next cycle still waits out the
        // scan period and calls stopScan, then skips the restart.
        @Override
        public void onScanFailed(int errorCode) {
            Logger.e(TAG, "Failed to start scan. (errorCode = " + errorCode + ")");
            mScanState = ScanState.INACTIVATED;
        }
    };

    /**
     * Does nothing while a scan started here is running; mScanTime is recorded after startScan
     * returns and marks the start of the PASSIVE_SCAN_PERIOD_MS window.
     */
    private void internalStartScan() {
        if (mScanTime != null) {
            return;
        }

        mBluetoothLeScanner.startScan(
                Arrays.asList(
                        new ScanFilter.Builder()
                                .setServiceUuid(ParcelUuid.fromString(mConfig.getServiceUuid()))
                                .build()
                ),
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                mScanCallback
        );

        mScanTime = new ElapsedTime();
    }

    /**
     * Stops only a scan started by internalStartScan; clearing mScanTime lets the next
     * internalStartScan run.
     */
    private void internalStopScan() {
        if (mScanTime == null) {
            return;
        }

        mBluetoothLeScanner.stopScan(mScanCallback);
        mScanTime = null;
    }
}
