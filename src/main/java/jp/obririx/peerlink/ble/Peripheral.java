/*
 * Runs an Android BLE peripheral: a GATT server that advertises the configured service UUID, takes
 * connections from centrals and keeps one Socket per device in mSocketMap. A central first writes
 * a serialized AdvertisementHeader to the central advertisement characteristic. A matching service
 * id moves its Socket from OPEN to CONNECTING, and accept() then moves it to ESTABLISHED. Uplink
 * writes, including reassembled prepared writes, are queued per socket for recv(). Outgoing data
 * goes through the single shared Sender, which notifies on the one downlink characteristic with
 * only one notification in flight across all devices. The constructor must reach ACTIVATED before
 * startAdvertise works, and destruct tears everything down.
 */
package jp.obririx.peerlink.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.obririx.Logger;

public class Peripheral {

    private final static String TAG = "Peripheral";

    /**
     * Capacity of each PreparedWriteBuffer. A prepared write whose offset plus fragment length
     * passes 512 is rejected, and the connection is aborted.
     */
    private final static int MAX_CHARACTERISTIC_VALUE_LENGTH = 512;
    /**
     * UUID of the descriptor attached to the downlink characteristic. onDescriptorWriteRequest
     * acknowledges writes only to a descriptor with this UUID, and only while the socket is OPEN.
     */
    private final static String CONFIG_UUID = "00002902-0000-1000-8000-00805F9B34FB";

    /**
     * Overall peripheral state set by the constructor and destruct: UNSUPPORTED when BLE or
     * advertising features are missing, INACTIVATED when the adapter is off or setup fails,
     * ACTIVATED once the GATT server and Sender exist.
     */
    public enum State {
        UNSUPPORTED,
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    /**
     * ACTIVATING is set when startAdvertise issues its request. ACTIVATED and INACTIVATED follow
     * from the asynchronous results in mAdvertiseCallback, or from stopAdvertise and destruct.
     */
    public enum AdvertiseState {
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    /**
     * All seven string fields must be non-empty or the Peripheral constructor throws. The UUID
     * strings are later parsed with UUID.fromString, so a malformed one also fails there with
     * IllegalArgumentException.
     */
    public static class Config {
        private String mServiceId;
        private String mId;
        /**
         * Created on the first setAttribute call, so it stays null when no attribute is set. It is
         * passed unchanged into the AdvertisementHeader that describes this peripheral.
         */
        private Map mAttribute;
        private String mServiceUuid;
        private String mPeripheralAdvertisementUuid;
        private String mCentralAdvertisementUuid;
        private String mUplinkUuid;
        private String mDownlinkUuid;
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
         * A repeated key replaces the earlier value, because the map is a plain HashMap.
         */
        public void setAttribute(String key, String value) {
            if (mAttribute == null) {
                mAttribute = new HashMap();
            }
            mAttribute.put(key, value);
        }
        /**
         * Returns the stored map itself, or null if setAttribute was never called.
         */
        public Map<String, String> getAttribute() {
            return mAttribute;
        }
        public void setServiceUuid(String uuid) {
            mServiceUuid = uuid;
        }
        public String getServiceUuid() {
            return mServiceUuid;
        }
        public void setPeripheralAdvertisementUuid(String uuid) {
            mPeripheralAdvertisementUuid = uuid;
        }
        public String getPeripheralAdvertisementUuid() {
            return mPeripheralAdvertisementUuid;
        }
        public void setCentralAdvertisementUuid(String uuid) {
            mCentralAdvertisementUuid = uuid;
        }
        public String getCentralAdvertisementUuid() {
            return mCentralAdvertisementUuid;
        }
        public void setUplinkUuid(String uuid) {
            mUplinkUuid = uuid;
        }
        public String getUplinkUuid() {
            return mUplinkUuid;
        }
        public void setDownlinkUuid(String uuid) {
            mDownlinkUuid = uuid;
        }
        public String getDownlinkUuid() {
            return mDownlinkUuid;
        }
        /**
         * mAttribute is not checked, and the UUID strings are checked only for emptiness, not for
         * UUID syntax.
         */
        private boolean isValid() {
            return mServiceId != null && !mServiceId.isEmpty() &&
                    mId != null && !mId.isEmpty() &&
                    mServiceUuid != null && !mServiceUuid.isEmpty() &&
                    mPeripheralAdvertisementUuid != null && !mPeripheralAdvertisementUuid.isEmpty() &&
                    mCentralAdvertisementUuid != null && !mCentralAdvertisementUuid.isEmpty() &&
                    mUplinkUuid != null && !mUplinkUuid.isEmpty() &&
                    mDownlinkUuid != null && !mDownlinkUuid.isEmpty();
        }
    }

    /**
     * Per-connection endpoint created by registerSocket when a device connects. The GATT server
     * callbacks feed it requests for its own device, it buffers incoming data, and it hands
     * outgoing data to the shared Sender.
     */
    private class Socket extends BluetoothLowEnergySocket {

        /**
         * Reassembles a long (prepared) write into one buffer of at most 512 bytes. Each fragment
         * and the final execute come with a request id of their own, so the id of the first
         * fragment is only recorded.
         */
        private class PreparedWriteBuffer {
            /**
             * Request id of the first fragment, recorded when the buffer is empty. It is reset by
             * clear().
             */
            private int mRequestId;
            private byte[] mBuffer;
            /**
             * Highest end offset written so far, not the sum of fragment lengths. Fragments at
             * offset 0 and offset 18, each of 18 bytes, give 36.
             */
            private int mDataLength;
            private PreparedWriteBuffer() {
                mRequestId = 0;
                mBuffer = new byte[MAX_CHARACTERISTIC_VALUE_LENGTH];
                mDataLength = 0;
            }
            /**
             * Called after every execute or cancel, so the next long write starts empty and
             * records a fresh first request id.
             */
            private void clear() {
                mRequestId = 0;
                Arrays.fill(mBuffer, (byte)0);
                mDataLength = 0;
            }
            /**
             * Fragments are copied at their own offset, so out-of-order or overlapping fragments
             * overwrite each other and gaps stay zero. Offset 500 with 20 bytes gives 520, which
             * is over 512, so the call returns false and the caller aborts the connection.
             */
            private boolean add(int requestId, int offset, byte[] value) {
                boolean result = false;
                do {
                    if (offset + value.length <= mBuffer.length) {
                        if (mDataLength == 0) {
                            mRequestId = requestId;
                        }
                        System.arraycopy(value, 0, mBuffer, offset, value.length);
                        mDataLength = Math.max(mDataLength, offset + value.length);
                        result = true;
                    }
                } while (false);
                return result;
            }
            /**
             * Returns null when nothing is buffered. The copy keeps the returned bytes intact when
             * clear() zeroes the buffer.
             */
            private byte[] get(int requestId) {
                byte[] value = null;
                do {
                    if (mDataLength == 0) {
                        break;
                    }
                    value = Arrays.copyOfRange(mBuffer, 0, mDataLength);
                } while (false);
                return value;
            }

            /** {@inheritDoc} */
            @Override
            public boolean equals(Object obj) {
                boolean result = false;
                do {
                    if (obj == null) {
                        break;
                    }
                    if (!(obj instanceof PreparedWriteBuffer)) {
                        result = super.equals(obj);
                        break;
                    }
                    PreparedWriteBuffer tmp = (PreparedWriteBuffer)obj;
                    if (this.mRequestId != tmp.mRequestId
                            || !Arrays.equals(this.mBuffer, tmp.mBuffer)
                            || this.mDataLength != tmp.mDataLength) {
                        break;
                    }
                    result = true;
                } while (false);
                return result;
            }

            /** {@inheritDoc} */
            @Override
            public int hashCode() {
                int result = 0;
                result += this.mRequestId;
                result += Arrays.hashCode(this.mBuffer);
                result += this.mDataLength;
                return result;
            }
        } // class PreparedWriteBuffer

        /**
         * Per-socket limit. A write that would push the queue past it aborts the whole connection
         * instead of dropping the data.
         */
        private static final int MAX_RECV_QUEUE_SIZE = 1000;

        private BluetoothDevice mBluetoothDevice;
        /**
         * Stays null until a central advertisement header with the matching service id is
         * accepted.
         */
        private BluetoothLowEnergySocket.PeerInfo mPeerInfo;
        private PreparedWriteBuffer mCentralAdvertisementPreparedWriteBuffer;
        private PreparedWriteBuffer mUplinkPreparedWriteBuffer;
        private Queue<byte[]> mRecvQueue;
        /**
         * Largest payload one notification may carry. It starts at 20, which is the 23-byte
         * default ATT MTU less the 3-byte header that onMtuChanged also subtracts.
         */
        private int mMtu;
        /**
         * Moves OPEN to CONNECTING on a valid handshake write, then to ESTABLISHED through
         * accept(). close() sets CLOSING, and abort() sets CLOSED.
         */
        private BluetoothLowEnergySocket.State mState;

        /**
         * One Socket exists per connected device. It starts OPEN with empty buffers and an empty
         * receive queue.
         */
        private Socket(BluetoothDevice bluetoothDevice) {
            mCentralAdvertisementPreparedWriteBuffer = new PreparedWriteBuffer();
            mUplinkPreparedWriteBuffer = new PreparedWriteBuffer();
            mRecvQueue = new ConcurrentLinkedQueue<>();
            mMtu = 20;
            mState = BluetoothLowEnergySocket.State.OPEN;
            do {
                if (bluetoothDevice == null) {
                    mState = BluetoothLowEnergySocket.State.CLOSED;
                }
                mBluetoothDevice = bluetoothDevice;
                mState = BluetoothLowEnergySocket.State.OPEN;
            } while (false);
        }

        @Override
        public void destruct() {
            abort();
        }

        @Override
        public PeerInfo getPeerInfo() {
            return mPeerInfo;
        }

        /**
         * Succeeds only from CONNECTING, which is the state after a valid handshake. A second call
         * returns false because the state is already ESTABLISHED.
         */
        @Override
        public boolean accept() {
            boolean result = false;
            do {
                if (mState != BluetoothLowEnergySocket.State.CONNECTING) {
                    break;
                }
                mState = BluetoothLowEnergySocket.State.ESTABLISHED;
                result = true;
            } while (false);
            return result;
        }

        @Override
        public void close() {
            do {
                if (mState == BluetoothLowEnergySocket.State.CLOSING
                        || mState == BluetoothLowEnergySocket.State.CLOSED) {
                    break;
                }
                // Without a server or a device there is no link to cancel, so the socket goes
                // straight to CLOSED.
                if (mBluetoothGattServer == null || mBluetoothDevice == null) {
                    abort();
                    break;
                }
                mBluetoothGattServer.cancelConnection(mBluetoothDevice);
                mState = BluetoothLowEnergySocket.State.CLOSING;
            } while (false);
        }

        @Override
        public boolean send(byte[] data) {
            boolean result = false;
            do {
                if (mState != BluetoothLowEnergySocket.State.ESTABLISHED) {
                    break;
                }
                if (data.length == 0 ||
                        data.length > mMtu) {
                    break;
                }
                if (mSender == null) {
                    break;
                }
                // The send queue is shared by every socket, so one busy connection can fill it for
                // all the others.
                if (!mSender.push(mBluetoothDevice, data)) {
                    // NOTE: send queue is full
                    break;
                }
                // Starts transmission if no notification is in flight. Otherwise
                // onNotificationSent sends the queued item later.
                mSender.requestSend();
                result = true;
            } while (false);
            return result;
        }

        @Override
        public byte[] recv() {
            byte[] data = null;
            do {
                if (mState != BluetoothLowEnergySocket.State.ESTABLISHED) {
                    break;
                }
                data = mRecvQueue.poll();
            } while (false);
            return data;
        }

        @Override
        public BluetoothLowEnergySocket.State getState() {
            return mState;
        }

        @Override
        protected void abort() {
            do {
                if (mBluetoothGattServer == null || mBluetoothDevice == null) {
                    break;
                }
                mBluetoothGattServer.cancelConnection(mBluetoothDevice);
            } while (false);
            mState = BluetoothLowEnergySocket.State.CLOSED;
        }

        /**
         * Reads are served only before the handshake (OPEN), and only the peripheral advertisement
         * characteristic is answered, with its value from the requested offset on.
         */
        private void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            do {
                // Sockets are looked up by device, so this check only guards against a mismatch
                // between the map key and the socket's own device.
                if (!device.equals(mBluetoothDevice)) {
                    Logger.e(TAG, "Unknown error.");
                    abort();
                    break;
                }
                // Once the handshake has moved the socket past OPEN, any read gets GATT_FAILURE
                // and ends the connection.
                if (mState != BluetoothLowEnergySocket.State.OPEN) {
                    if (!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)) {
                        Logger.e(TAG, "Unknown error.");
                    }
                    abort();
                    break;
                }
                if (characteristic.getUuid().equals(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()))) {
                    byte[] value = characteristic.getValue();
                    // The value is served from the requested offset and clamped by Math.min. With
                    // a 30-byte value, offset 22 returns 8 bytes, and offset 40 returns an empty
                    // array instead of throwing.
                    if (!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(value, Math.min(offset, value.length), value.length))) {
                        Logger.e(TAG, "Unknown error.");
                        abort();
                    }
                }
            } while (false);
        }

        /**
         * Carries both the handshake (central advertisement, while OPEN) and the data stream
         * (uplink, while CONNECTING or ESTABLISHED). Prepared fragments are buffered here and
         * resolved in onExecuteWrite.
         */
        private void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            do {
                if (!device.equals(mBluetoothDevice)) {
                    Logger.e(TAG, "Unknown error.");
                    abort();
                    break;
                }
                // While OPEN, only the central advertisement characteristic is handled. Any other
                // write falls through to the failure response at the end.
                if (mState == BluetoothLowEnergySocket.State.OPEN) {
                    if (characteristic.getUuid().equals(UUID.fromString(mConfig.getCentralAdvertisementUuid()))) {
                        // The success response goes out before the header is parsed. A central can
                        // therefore see success and still be disconnected when the header turns
                        // out to be invalid.
                        if (responseNeeded) {
                            if (!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)) {
                                Logger.e(TAG, "Unknown error.");
                                abort();
                                break;
                            }
                        }
                        // A fragment of a long write is only stored here. The header is decoded
                        // once onExecuteWrite delivers the whole value.
                        if (preparedWrite) {
                            if (!mCentralAdvertisementPreparedWriteBuffer.add(requestId, offset, value)) {
                                Logger.e(TAG, "Unknown error.");
                                abort();
                            }
                            break;
                        }
                        try {
                            // The AdvertisementHeader constructor signals bad bytes with
                            // IllegalArgumentException, caught below. A header whose service id
                            // differs from the configured one ends the connection.
                            AdvertisementHeader header = new AdvertisementHeader(value);
                            if (!header.getServiceId().equals(mConfig.getServiceId())) {
                                abort();
                                break;
                            }
                            mPeerInfo = new BluetoothLowEnergySocket.PeerInfo(header.getUuid(), header.getId(), header.getAttribute());
                        } catch (IllegalArgumentException e) {
                            Logger.e(TAG, "Failed to deserialize advertisement header.");
                            e.printStackTrace();
                            abort();
                            break;
                        }
                        // CONNECTING makes the socket appear in getConnectionRequestedSocketList
                        // until the application calls accept().
                        mState = BluetoothLowEnergySocket.State.CONNECTING;
                        break;
                    }
                } else if ((mState == BluetoothLowEnergySocket.State.CONNECTING || mState == BluetoothLowEnergySocket.State.ESTABLISHED)
                        && characteristic.getUuid().equals(UUID.fromString(mConfig.getUplinkUuid()))) {
                    if (responseNeeded) {
                        if (!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)) {
                            Logger.e(TAG, "Unknown error.");
                            abort();
                            break;
                        }
                    }
                    if (preparedWrite) {
                        if (!mUplinkPreparedWriteBuffer.add(requestId, offset, value)) {
                            Logger.e(TAG, "Unknown error.");
                            abort();
                        }
                        break;
                    }
                    // The lock makes the size check and the offer one step against other writers.
                    // The value array is queued as is, one entry per write.
                    synchronized (mRecvQueue) {
                        if (mRecvQueue.size() >= MAX_RECV_QUEUE_SIZE) {
                            Logger.e(TAG, "Recv queue is full.");
                            abort();
                            break;
                        }
                        if (!mRecvQueue.offer(value)) {
                            Logger.e(TAG, "Failed to offer recv queue.");
                            abort();
                        }
                    }
                    break;
                }
                // Any request not handled above, whether in the wrong state or for the wrong
                // characteristic, gets GATT_FAILURE and the connection is aborted.
                if (!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)) {
                    Logger.e(TAG, "Unknown error.");
                }
                abort();
            } while (false);
        }

        /**
         * No descriptor is served for reading, so any descriptor read ends the connection without
         * a response.
         */
        private void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            // NOTE: not readable descriptor.
            abort();
        }

        /**
         * Accepted only while OPEN and only for CONFIG_UUID. A central must therefore write it
         * before its handshake write. The written value is only acknowledged and not stored, and
         * the Sender notifies whether or not it was written.
         */
        private void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            do {
                if (!device.equals(mBluetoothDevice)) {
                    Logger.e(TAG, "Unknown error.");
                    abort();
                    break;
                }
                if (mState != BluetoothLowEnergySocket.State.OPEN) {
                    abort();
                    break;
                }
                if (!descriptor.getUuid().equals(UUID.fromString(CONFIG_UUID))) {
                    abort();
                    break;
                }
                if (responseNeeded) {
                    if (!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)) {
                        Logger.e(TAG, "Unknown error.");
                        abort();
                    }
                }
            } while (false);
        }

        /**
         * Completes (execute true) or cancels (execute false) a long write. The buffer that is
         * used depends on the state: the central advertisement buffer in OPEN, the uplink buffer
         * in CONNECTING or ESTABLISHED. In CLOSING or CLOSED nothing happens.
         */
        private void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            do {
                if (!device.equals(mBluetoothDevice)) {
                    Logger.e(TAG, "Unknown error.");
                    abort();
                    break;
                }
                if (mState == BluetoothLowEnergySocket.State.OPEN) {
                    if (execute) {
                        {
                            byte[] data = mCentralAdvertisementPreparedWriteBuffer.get(requestId);
                            // An execute with no buffered fragments is treated as a protocol error
                            // and ends the connection.
                            if (data == null) {
                                abort();
                                break;
                            }

                            try {
                                // The reassembled header goes through the same service id check
                                // and peer info setup as a single handshake write.
                                AdvertisementHeader header = new AdvertisementHeader(data);
                                if (!header.getServiceId().equals(mConfig.getServiceId())) {
                                    abort();
                                    break;
                                }
                                mPeerInfo = new BluetoothLowEnergySocket.PeerInfo(header.getUuid(), header.getId(), header.getAttribute());
                            } catch (IllegalArgumentException e) {
                                Logger.e(TAG, "Failed to deserialize advertisement header.");
                                e.printStackTrace();
                                abort();
                                break;
                            }

                            mState = BluetoothLowEnergySocket.State.CONNECTING;
                        }
                    }
                    // Cleared after both execute and cancel. Without this, the next long write
                    // would merge with stale bytes and keep an old request id.
                    mCentralAdvertisementPreparedWriteBuffer.clear();
                } else if (mState == BluetoothLowEnergySocket.State.CONNECTING || mState == BluetoothLowEnergySocket.State.ESTABLISHED) {
                    if (execute) {
                        {
                            byte[] data = mUplinkPreparedWriteBuffer.get(requestId);
                            // Same rule as the OPEN branch: an execute with nothing buffered
                            // aborts.
                            if (data == null) {
                                abort();
                                break;
                            }

                            // The whole reassembled value becomes a single receive-queue entry and
                            // counts once toward MAX_RECV_QUEUE_SIZE.
                            synchronized (mRecvQueue) {
                                if (mRecvQueue.size() >= MAX_RECV_QUEUE_SIZE) {
                                    Logger.e(TAG, "Recv queue is full.");
                                    abort();
                                    break;
                                }
                                if (!mRecvQueue.offer(data)) {
                                    Logger.e(TAG, "Failed to offer recv queue.");
                                    abort();
                                    break;
                                }
                            }
                        }
                    }
                    // Reset for the next long uplink write, whether this one was executed or
                    // cancelled.
                    mUplinkPreparedWriteBuffer.clear();
                }
            } while (false);
        }

        /**
         * Sets mMtu to the reported ATT MTU minus 3. A reported 185 gives a send limit of 182
         * bytes.
         */
        private void onMtuChanged(BluetoothDevice device, int mtu) {
            do {
                if (!device.equals(mBluetoothDevice)) {
                    Logger.e(TAG, "Unknown error.");
                    abort();
                    break;
                }
                Logger.d(TAG, "onMtuChanged: " + mMtu + " -> " + mtu);
                // mMtu is the payload limit: the ATT MTU less its 3-byte header.
                mMtu = mtu - 3;
            } while (false);
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            do {
                if (obj == null) {
                    break;
                }
                if (!(obj instanceof Socket)) {
                    result = super.equals(obj);
                    break;
                }
                Socket tmp = (Socket)obj;
                if (!(this.mBluetoothDevice == null ? tmp.mBluetoothDevice == null : this.mBluetoothDevice.equals(tmp.mBluetoothDevice))
                        || !(this.mPeerInfo == null ? tmp.mPeerInfo == null : this.mPeerInfo.equals(tmp.mPeerInfo))
                        || !(this.mCentralAdvertisementPreparedWriteBuffer == null ? tmp.mCentralAdvertisementPreparedWriteBuffer == null : this.mCentralAdvertisementPreparedWriteBuffer.equals(tmp.mCentralAdvertisementPreparedWriteBuffer))
                        || !(this.mUplinkPreparedWriteBuffer == null ? tmp.mUplinkPreparedWriteBuffer == null : this.mUplinkPreparedWriteBuffer.equals(tmp.mUplinkPreparedWriteBuffer))
                        || !(this.mRecvQueue == null ? tmp.mRecvQueue == null : this.mRecvQueue.equals(tmp.mRecvQueue))
                        || this.mMtu != tmp.mMtu
                        || !(this.mState == null ? tmp.mState == null : this.mState.equals(tmp.mState))) {
                    break;
                }
                result = true;
            } while (false);
            return result;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            int result = 0;
            result += this.mBluetoothDevice == null ? 0 : this.mBluetoothDevice.hashCode();
            result += this.mPeerInfo == null ? 0 : this.mPeerInfo.hashCode();
            result += this.mCentralAdvertisementPreparedWriteBuffer == null ? 0 : this.mCentralAdvertisementPreparedWriteBuffer.hashCode();
            result += this.mUplinkPreparedWriteBuffer == null ? 0 : this.mUplinkPreparedWriteBuffer.hashCode();
            result += this.mRecvQueue == null ? 0 : this.mRecvQueue.hashCode();
            result += this.mMtu;
            result += this.mState == null ? 0 : this.mState.hashCode();
            return result;
        }
    } // class Socket

    /**
     * One instance serves every connection through the single downlink characteristic.
     * mSendingDownlink allows one notification in flight at a time across all devices, and each
     * completion in onNotificationSent sends the next queued item.
     */
    private class Sender {

        /**
         * Pairs a payload with its target device, because the shared queue holds data for many
         * devices.
         */
        private class SendData {
            private BluetoothDevice mBluetoothDevice;
            private byte[] mData;
            public SendData(BluetoothDevice bluetoothDevice, byte[] data) {
                mBluetoothDevice = bluetoothDevice;
                mData = data;
            }
            public BluetoothDevice getBluetoothDevice() {
                return mBluetoothDevice;
            }
            public byte[] getData() {
                return mData;
            }
        } // class SendData

        /**
         * Shared limit for all sockets. When it is reached, push returns false and Socket.send
         * reports failure without closing anything.
         */
        private static final int MAX_SEND_QUEUE_SIZE = 500;

        private Queue<SendData> mSendQueue;
        private BluetoothGattCharacteristic mDownlinkCharacteristic;
        /**
         * True from a successful notifyCharacteristicChanged until onNotificationSent releases it.
         */
        private AtomicBoolean mSendingDownlink;
        public Sender(BluetoothGattCharacteristic downlinkCharacteristic) {
            mSendQueue = new ConcurrentLinkedQueue<>();
            mSendingDownlink = new AtomicBoolean(false);
            mDownlinkCharacteristic = downlinkCharacteristic;
        }
        /**
         * Refuses a null device and null or empty data. The size check and the offer run under one
         * lock, so the queue does not exceed 500 entries.
         */
        public boolean push(BluetoothDevice bluetoothDevice, byte[] data) {
            boolean result = false;
            do {
                if (bluetoothDevice == null || data == null || data.length == 0) {
                    break;
                }
                synchronized (mSendQueue) {
                    if (mSendQueue.size() >= MAX_SEND_QUEUE_SIZE) {
                        break;
                    }
                    result = mSendQueue.offer(new SendData(bluetoothDevice, data));
                }
            } while (false);
            return result;
        }

        /**
         * Sends at most one queued item per call. The compareAndSet claims the single in-flight
         * slot, and a second caller returns at once while a notification is pending. The thrown
         * exceptions only jump to the catch block that releases the slot.
         */
        public void requestSend() {
            do {
                if (mBluetoothGattServer == null) {
                    break;
                }
                if (mDownlinkCharacteristic == null) {
                    break;
                }
                synchronized (mSendQueue) {
                    if (!mSendingDownlink.compareAndSet(false, true)) {
                        break;
                    }
                    try {
                        SendData sendData = mSendQueue.poll();
                        if (sendData == null) {
                            // Empty queue: releasing the flag leaves the sender idle until the
                            // next send calls requestSend.
                            throw new Exception();
                        }

                        BluetoothDevice bluetoothDevice = sendData.getBluetoothDevice();
                        if (bluetoothDevice == null) {
                            abort(bluetoothDevice);
                            throw new Exception();
                        }
                        byte[] data = sendData.getData();
                        if (data == null) {
                            abort(bluetoothDevice);
                            throw new Exception();
                        }
                        // The downlink characteristic is shared, so its value is set right before
                        // notifying, under the same lock. This keeps another item from replacing
                        // the value before it is sent.
                        if (!mDownlinkCharacteristic.setValue(data)) {
                            abort(bluetoothDevice);
                            throw new Exception();
                        }
                        // Passing false for confirm sends a notification rather than an
                        // indication. If sending fails, the target device is disconnected and the
                        // item is dropped.
                        if (!mBluetoothGattServer.notifyCharacteristicChanged(bluetoothDevice, mDownlinkCharacteristic, false)) {
                            abort(bluetoothDevice);
                            throw new Exception();
                        }
                    } catch (Throwable e) {
                        mSendingDownlink.set(false);
                    }
                }
            } while (false);
        }

        /**
         * A failed notification disconnects only that device. The flag is still released and the
         * queue keeps draining for the others.
         */
        private void onNotificationSent(BluetoothDevice device, int status) {
            do {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    abort(device);
                }
                mSendingDownlink.set(false);
                requestSend();
            } while (false);
        }
    } // class Sender

    /**
     * Random per instance. It goes into this peripheral's AdvertisementHeader and also serves as
     * the UUID of the descriptor on the peripheral advertisement characteristic.
     */
    private final UUID mUuid;
    private Context mContext;
    private Config mConfig;
    private State mState;
    private AdvertiseState mAdvertiseState;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Stays null unless the constructor gets as far as openGattServer. Every server callback
     * checks it first.
     */
    private BluetoothGattServer mBluetoothGattServer;
    /**
     * Keyed by device and concurrent for the callback threads. registerSocket and unregisterSocket
     * also lock it, so their check-then-act steps stay atomic.
     */
    private final Map<BluetoothDevice, Socket> mSocketMap;
    /**
     * Created only when the full setup succeeds, together with the ACTIVATED state.
     */
    private Sender mSender;

    /**
     * Throws only for an invalid config or a null context; a UUID string that UUID.fromString
     * rejects also surfaces as IllegalArgumentException. Missing hardware or a failed setup step
     * is reported through getState instead.
     */
    public Peripheral(Config config, Context context) throws IllegalArgumentException {
        mUuid = UUID.randomUUID();
        mState = State.UNSUPPORTED;
        mAdvertiseState = AdvertiseState.INACTIVATED;
        mSocketMap = new ConcurrentHashMap<>();

        mConfig = config;
        mContext = context;

        do {
            if (!mConfig.isValid() || mContext == null) {
                Logger.e(TAG, "Invalid argument.");
                throw new IllegalArgumentException("Invalid argument.");
            }

            // No BLE on the device means this peripheral can never work, hence UNSUPPORTED rather
            // than INACTIVATED.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                mState = State.UNSUPPORTED;
                break;
            }
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                mState = State.UNSUPPORTED;
                break;
            }
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            // An adapter that is absent or switched off gives INACTIVATED, as opposed to the
            // hardware limits above and below that give UNSUPPORTED.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                mState = State.INACTIVATED;
                break;
            }

            if (!isCapableToAdvertise(mBluetoothAdapter)) {
                Logger.e(TAG, "Unsupported peripheral mode.");
                mState = State.UNSUPPORTED;
                break;
            }
            mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            if (mBluetoothLeAdvertiser == null) {
                mState = State.INACTIVATED;
                break;
            }

            // GATT layout: a readable peripheral advertisement, a writable central advertisement
            // for the handshake, a write-without-response uplink, and a notify-only downlink whose
            // descriptor a central writes before the handshake.
            final BluetoothGattService bluetoothGattService = new BluetoothGattService(UUID.fromString(mConfig.getServiceUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            final BluetoothGattCharacteristic peripheralAdvertisementCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            final BluetoothGattCharacteristic centralAdvertisementCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(mConfig.getCentralAdvertisementUuid()), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            final BluetoothGattCharacteristic uplinkCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(mConfig.getUplinkUuid()), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            final BluetoothGattCharacteristic downlinkCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(mConfig.getDownlinkUuid()), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // Carries mUuid in the GATT table. Its permissions are 0, and reads of any descriptor
            // end the connection anyway.
            final BluetoothGattDescriptor peripheralAdvertisementDescriptor = new BluetoothGattDescriptor(mUuid, 0);
            final BluetoothGattDescriptor downlinkDescriptor = new BluetoothGattDescriptor(UUID.fromString(CONFIG_UUID), BluetoothGattDescriptor.PERMISSION_WRITE);
            do {
                // Centrals read this serialized header from the peripheral advertisement
                // characteristic while their socket is OPEN.
                AdvertisementHeader header = new AdvertisementHeader(mUuid, mConfig.getServiceId(), mConfig.getId(), mConfig.getAttribute());
                byte[] serializedData = header.serialize();
                if (serializedData == null) {
                    mState = State.INACTIVATED;
                    break;
                }
                // NOTE: peripheral advertisement characteristic value
                if (!peripheralAdvertisementCharacteristic.setValue(serializedData)) {
                    mState = State.INACTIVATED;
                    break;
                }

                // NOTE: peripheral advertisement descriptor
                if (!peripheralAdvertisementCharacteristic.addDescriptor(peripheralAdvertisementDescriptor)) {
                    mState = State.INACTIVATED;
                    break;
                }

                // NOTE: downlink descriptor
                if (!downlinkCharacteristic.addDescriptor(downlinkDescriptor)) {
                    mState = State.INACTIVATED;
                    break;
                }

                if (!bluetoothGattService.addCharacteristic(peripheralAdvertisementCharacteristic) ||
                        !bluetoothGattService.addCharacteristic(centralAdvertisementCharacteristic) ||
                        !bluetoothGattService.addCharacteristic(uplinkCharacteristic) ||
                        !bluetoothGattService.addCharacteristic(downlinkCharacteristic)) {
                    mState = State.INACTIVATED;
                    break;
                }
                // Server callbacks go to mBluetoothGattServerCallback. Each of them checks this
                // field before doing anything.
                mBluetoothGattServer = mBluetoothManager.openGattServer(mContext, mBluetoothGattServerCallback);
                if (mBluetoothGattServer == null) {
                    mState = State.INACTIVATED;
                    break;
                }
                if (!mBluetoothGattServer.addService(bluetoothGattService)) {
                    mState = State.INACTIVATED;
                    break;
                }
                // Both steps come last, so a failure at any earlier step leaves mSender null and
                // the state short of ACTIVATED.
                mSender = new Sender(downlinkCharacteristic);
                mState = State.ACTIVATED;
            } while (false);
        } while (false);
    }

    /**
     * Stops advertising, drops every connection, and closes the server. When stopAdvertise refuses
     * (advertising not ACTIVATED), a start still in progress is stopped and the advertise state is
     * forced to INACTIVATED.
     */
    public void destruct() {
        do {
            if (!stopAdvertise()) {
                if (mAdvertiseState == AdvertiseState.ACTIVATING && mBluetoothLeAdvertiser != null) {
                    mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
                }
                mAdvertiseState = AdvertiseState.INACTIVATED;
            }

            // Each entry is disconnected and removed through abort(device), and its socket is also
            // destructed. ConcurrentHashMap tolerates removal while its entry set is being
            // iterated.
            Iterator<Map.Entry<BluetoothDevice, Socket>> socketItr = mSocketMap.entrySet().iterator();
            while (socketItr.hasNext()) {
                Map.Entry<BluetoothDevice, Socket> entry = socketItr.next();

                BluetoothDevice bluetoothDevice = entry.getKey();
                if (bluetoothDevice != null) {
                    abort(bluetoothDevice);
                }

                Socket socket = entry.getValue();
                if (socket != null) {
                    socket.destruct();
                }

                socketItr.remove();
            }

            // Services are cleared before the server is closed. The server field keeps its
            // reference afterwards.
            if (mBluetoothGattServer != null) {
                mBluetoothGattServer.clearServices();
                mBluetoothGattServer.close();
            }

            // With INACTIVATED, startAdvertise and stopAdvertise refuse from now on.
            mState = State.INACTIVATED;
        } while (false);
    }

    public State getState() {
        return mState;
    }

    /**
     * True means only that the request was issued. mAdvertiseCallback reports success or failure
     * later, and a second call while ACTIVATING or ACTIVATED returns false.
     */
    public boolean startAdvertise() {
        boolean result = false;
        do {
            if (mBluetoothLeAdvertiser == null) {
                // NOTE: internal logic error
                break;
            }
            if (mState != State.ACTIVATED) {
                // TODO: notify to client
                break;
            }
            if (mAdvertiseState != AdvertiseState.INACTIVATED) {
                // NOTE: already activating or activated
                break;
            }
            // Connectable, low-latency and high-power advertising with timeout 0, meaning no time
            // limit. The data holds only the service UUID, which centrals can filter on.
            mBluetoothLeAdvertiser.startAdvertising(
                    new AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setConnectable(true)
                            .setTimeout(0)
                            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                            .build(),
                    new AdvertiseData.Builder()
                            .addServiceUuid(new ParcelUuid(UUID.fromString(mConfig.getServiceUuid())))
                            .build(),
                    mAdvertiseCallback
            );
            mAdvertiseState = AdvertiseState.ACTIVATING;
            result = true;
        } while (false);
        return result;
    }

    /**
     * Works only from ACTIVATED. While a start is still ACTIVATING it returns false, which
     * destruct handles itself.
     */
    public boolean stopAdvertise() {
        boolean result = false;
        do {
            if (mBluetoothLeAdvertiser == null) {
                // NOTE: internal logic error
                break;
            }
            if (mState != State.ACTIVATED) {
                // TODO: notify to client
                break;
            }
            if (mAdvertiseState != AdvertiseState.ACTIVATED) {
                // NOTE: advertising is not activated
                break;
            }
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            mAdvertiseState = AdvertiseState.INACTIVATED;
            result = true;
        } while (false);
        return result;
    }

    public AdvertiseState getAdvertiseState() {
        return mAdvertiseState;
    }

    /**
     * Returns null instead of an empty list when no socket is waiting. For example, a map holding
     * one OPEN and one ESTABLISHED socket gives null. Only CONNECTING sockets, which passed the
     * handshake but were not yet accepted, are listed.
     */
    public List<BluetoothLowEnergySocket> getConnectionRequestedSocketList() {
        List<BluetoothLowEnergySocket> bluetoothLowEnergySocketList = null;
        do {
            if (mSocketMap.isEmpty()) {
                break;
            }
            bluetoothLowEnergySocketList = new ArrayList<>();
            for (Socket socket : mSocketMap.values()) {
                if (socket == null) {
                    continue;
                }
                if (socket.getState() != BluetoothLowEnergySocket.State.CONNECTING) {
                    continue;
                }
                bluetoothLowEnergySocketList.add(socket);
            }
            if (bluetoothLowEnergySocketList.isEmpty()) {
                bluetoothLowEnergySocketList = null;
                break;
            }
        } while (false);
        return bluetoothLowEnergySocketList;
    }

    /**
     * Cancels the link, removes the map entry and marks its socket CLOSED; the Socket object itself
     * is not destructed here.
     */
    private void abort(BluetoothDevice bluetoothDevice) {
        do {
            if (bluetoothDevice == null) {
                break;
            }
            if (mBluetoothGattServer != null) {
                mBluetoothGattServer.cancelConnection(bluetoothDevice);
            }
            Socket socket = mSocketMap.remove(bluetoothDevice);
            if (socket != null) {
                socket.abort();
            }
        } while (false);
    }

    /**
     * A second connection from a device already in the map is refused. The caller then calls
     * abort(device), which also removes and closes the socket already registered for that device.
     */
    private boolean registerSocket(BluetoothDevice bluetoothDevice) {
        boolean result = false;
        do {
            if (bluetoothDevice == null) {
                break;
            }
            synchronized (mSocketMap) {
                if (mSocketMap.containsKey(bluetoothDevice)) {
                    // NOTE: multiple connection from same client
                    break;
                }
                Socket socket = new Socket(bluetoothDevice);
                if (socket.getState() != BluetoothLowEnergySocket.State.CLOSED) {
                    mSocketMap.put(bluetoothDevice, socket);
                    result = true;
                }
            }
        } while (false);
        return result;
    }

    /**
     * Returns false when the device is not in the map, for example after abort(device) has already
     * removed it. The socket is destructed outside the lock.
     */
    private boolean unregisterSocket(BluetoothDevice bluetoothDevice) {
        boolean result = false;
        do {
            if (bluetoothDevice == null) {
                break;
            }
            Socket socket;
            synchronized (mSocketMap) {
                if (!mSocketMap.containsKey(bluetoothDevice)) {
                    // NOTE: not registered
                    break;
                }
                socket = mSocketMap.remove(bluetoothDevice);
            }
            if (socket != null) {
                socket.destruct();
            }
            result = true;
        } while (false);
        return result;
    }

    /**
     * SDK_INT above 20 means API 21 or later, where BluetoothLeAdvertiser exists. Every listed
     * adapter feature must be present, otherwise the constructor reports UNSUPPORTED.
     */
    private static boolean isCapableToAdvertise(BluetoothAdapter bluetoothAdapter) {
        return bluetoothAdapter != null &&
                Build.VERSION.SDK_INT > 20 &&
                bluetoothAdapter.getBluetoothLeAdvertiser() != null &&
                bluetoothAdapter.isMultipleAdvertisementSupported() &&
                bluetoothAdapter.isOffloadedFilteringSupported() &&
                bluetoothAdapter.isOffloadedScanBatchingSupported();
    }

    /**
     * The same instance is passed to stopAdvertising, which identifies the advertisement to stop.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Logger.e(TAG, "Failed to start advertise. (errorCode = " + errorCode + ")");
            mAdvertiseState = AdvertiseState.INACTIVATED;
        }
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Logger.e(TAG, "Succeed in start advertise. (settingsInEffect = " + settingsInEffect.toString() + ")");
            mAdvertiseState = AdvertiseState.ACTIVATED;
        }
    };

    /**
     * Each request callback looks up the Socket by device and forwards to it. A request from a
     * device without a socket gets its link cancelled.
     */
    private final BluetoothGattServerCallback mBluetoothGattServerCallback = new BluetoothGattServerCallback() {

        /** {@inheritDoc} */
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            do {
                if (mBluetoothGattServer == null) {
                    // NOTE: internal logic error
                    Logger.e(TAG, "Unknown error.");
                    break;
                }

                Socket socket = mSocketMap.get(device);
                if (socket == null) {
                    abort(device);
                } else {
                    socket.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                }
            } while (false);
        }

        /** {@inheritDoc} */
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            do {
                if (mBluetoothGattServer == null) {
                    // NOTE: internal logic error
                    Logger.e(TAG, "Unknown error.");
                    break;
                }

                Socket socket = mSocketMap.get(device);
                if (socket == null) {
                    abort(device);
                } else {
                    socket.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                }
            } while (false);
        }

        /** {@inheritDoc} */
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            do {
                if (mBluetoothGattServer == null) {
                    // NOTE: internal logic error
                    Logger.e(TAG, "Unknown error.");
                    break;
                }

                // Any non-success status ends the connection, whatever the new state is.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    abort(device);
                    break;
                }
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // A socket is created for every connecting device, starting OPEN and
                        // waiting for its handshake write.
                        if (!registerSocket(device)) {
                            abort(device);
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // A disconnect ends with the socket destructed to CLOSED and removed from
                        // the map. A false return only means the socket was already gone.
                        if (!unregisterSocket(device)) {
                        }
                        break;
                    default:
                        break;
                }
            } while (false);
        }

        /** {@inheritDoc} */
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            do {
                if (mBluetoothGattServer == null) {
                    // NOTE: internal logic error
                    Logger.e(TAG, "Unknown error.");
                    break;
                }

                Socket socket = mSocketMap.get(device);
                if (socket == null) {
                    abort(device);
                } else {
                    socket.onDescriptorReadRequest(device, requestId, offset, descriptor);
                }
            } while (false);
        }

        /** {@inheritDoc} */
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            do {
                if (mBluetoothGattServer == null) {
                    // NOTE: internal logic error
                    Logger.e(TAG, "Unknown error.");
                    break;
                }

                Socket socket = mSocketMap.get(device);
                if (socket == null) {
                    abort(device);
                } else {
                    socket.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
                }
            } while (false);
        }

        /** {@inheritDoc} */
        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            do {
                if (mBluetoothGattServer == null) {
                    // NOTE: internal logic error
                    Logger.e(TAG, "Unknown error.");
                    break;
                }

                Socket socket = mSocketMap.get(device);
                if (socket == null) {
                    abort(device);
                } else {
                    socket.onExecuteWrite(device, requestId, execute);
                }
            } while (false);
        }

        /** {@inheritDoc} */
        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            do {
                if (mBluetoothGattServer == null) {
                    // NOTE: internal logic error
                    Logger.e(TAG, "Unknown error.");
                    break;
                }

                Socket socket = mSocketMap.get(device);
                if (socket == null) {
                    abort(device);
                } else {
                    socket.onMtuChanged(device, mtu);
                }
            } while (false);
        }

        /** {@inheritDoc} */
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            do {
                if (mBluetoothGattServer == null) {
                    // NOTE: internal logic error
                    Logger.e(TAG, "Unknown error.");
                    break;
                }
                // Completions go to the shared Sender rather than to a socket, because only one
                // notification is in flight across all devices.
                if (mSender == null) {
                    Logger.e(TAG, "Unknown error.");
                    break;
                }
                mSender.onNotificationSent(device, status);
            } while (false);
        }

        /** {@inheritDoc} */
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            do {
                if (mBluetoothGattServer == null) {
                    // NOTE: internal logic error
                    Logger.e(TAG, "Unknown error.");
                    break;
                }
                // Logging only: the service was already added synchronously in the constructor,
                // and this result changes no state.
                Logger.d(TAG, "onServiceAdded: status = " + status + ", service = " + service.getUuid().toString());
            } while (false);
        }
    };
}
