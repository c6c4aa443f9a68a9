/*
 * Brings up a BLE peer link in stages, then fronts a Peripheral and a Central built from one
 * shared Config. The constructor checks the config and the hardware, and registers an inner
 * local-broadcast receiver. It then launches the BluetoothSwitch activity, either to turn the
 * adapter on or to ask for the location permission. BluetoothSwitch answers with one of the four
 * action strings below. The receiver moves mDeviceState to match, and on permission granted it
 * builds Peripheral and Central and sets ACTIVATED. Every advertise, scan and socket-list call is
 * gated on ACTIVATED with the matching object present, so callers poll getDeviceState() and call
 * again once it reads ACTIVATED.
 */
package jp.obririx.peerlink.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obririx.Logger;

/**
 * BLE用のピア間コネクションを実現するクラス. PERIPHERAL側からみればAdvertise・CONNECT REQUEST・通信ソケット等が必要なコネクション機能をもつ.
 * CENTRAL側からみればScan・CONNECT・通信ソケット等が必要なコネクション機能をもつ.
 *
 */
public class BluetoothLowEnergy {

    /** ログ用. */
    private static final String TAG = "BluetoothLowEnergy";

    /**
     * Bluetoothデバイスの状態.
     *
     */
    public static enum DeviceState {
        /** サポートされていない. */
        UNSUPPORTED,
        /** 有効化処理中. */
        ACTIVATING,
        /** 有効. */
        ACTIVATED,
        /** 無効化処理中. */
        INACTIVATING,
        /** 無効. */
        INACTIVATED
    }

    /** Receiverアクション：Bluetoothデバイス有効. */
    static final String BLUETOOTH_DEVICE_ENABLED =
        "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_BLUETOOTH_DEVICE_ENABLED";

    /** Receiverアクション：Bluetoothデバイス無効. */
    static final String BLUETOOTH_DEVICE_DISABLED =
            "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_BLUETOOTH_DEVICE_DISABLED";

    /** Receiverアクション：パーミッションON状態. */
    static final String PERMISSION_GRANTED =
            "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_PERMISSION_GRANTED";

    /** Receiverアクション：パーミッションOFF状態. */
    static final String PERMISSION_DENIED =
        "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_PERMISSION_DENIED";

    /** コンテキスト. */
    private Activity mActivity;

    /**
     * コンストラクタ.
     *
     * @param config 設定項目
     * @param activity コンテキスト
     * @throws IllegalArgumentException 引数不正時
     */
    public BluetoothLowEnergy(Config config, Activity activity) throws IllegalArgumentException {
        // Both fields are assigned before validation because isValid() is reached through mConfig.
        // An invalid config or a null activity ends construction with IllegalArgumentException,
        // before any receiver is registered or any activity is launched.
        mConfig = config;
        mActivity = activity;

        if (!mConfig.isValid() || mActivity == null) {
            Logger.e(TAG, "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }

        // Without the BLE system feature, or without a BluetoothManager, the object stays
        // UNSUPPORTED with no receiver. Every later gated call then returns false, null or
        // INACTIVATED, and destruct() only resets the state.
        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mDeviceState = DeviceState.UNSUPPORTED;
            return;
        } else {
            // A non-null manager can still return a null adapter; that case is handled below by
            // the isEnabled branch, not here.
            mBluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                mDeviceState = DeviceState.UNSUPPORTED;
                return;
            } else {
                // The receiver is registered before either BluetoothSwitch launch below, so the
                // broadcast that activity sends back cannot arrive before something is listening
                // for it.
                mReceiver = new Receiver();
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                // If the adapter is already on, the state becomes ACTIVATING first, because
                // requestPermission() only launches when it sees ACTIVATING. If the adapter is off
                // or null, the state becomes INACTIVATED first, because enableBluetooth() only
                // launches when it sees INACTIVATED; it then moves the state to ACTIVATING itself.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    mDeviceState = DeviceState.ACTIVATING;
                    requestPermission();
                } else {
                    mDeviceState = DeviceState.INACTIVATED;
                    enableBluetooth();
                }
            }
        }
    }

    /**
     * リソース解放.
     */
    public void destruct() {
        // Each part is released and nulled behind its own null check, so destruct() can run twice,
        // or on an instance that stopped at UNSUPPORTED, without failing. Unregistering the
        // receiver first means a late broadcast from BluetoothSwitch can no longer rebuild
        // Peripheral or Central after they are torn down.
        if (mReceiver != null) {
            mReceiver.destruct();
            mReceiver = null;
        }

        if (mPeripheral != null) {
            mPeripheral.destruct();
            mPeripheral = null;
        }

        if (mCentral != null) {
            mCentral.destruct();
            mCentral = null;
        }

        // Leaving the state at UNSUPPORTED makes every gated method below return its inactive
        // value from now on.
        mDeviceState = DeviceState.UNSUPPORTED;
    }

    /**
     * Bluetoothデバイスの状態取得.
     *
     * @return Bluetoothデバイスの状態 (UNSUPPORTED/ACTIVATING/ACTIVATED/INACTIVATING/INACTIVATED)
     */
    public DeviceState getDeviceState() {
        return mDeviceState;
    }

    /**
     * Advertise開始.
     *
     * @return 成否 (true:成功, false:失敗)
     */
    public boolean startAdvertise() {
        // Returns false instead of throwing while the device is still being brought up, for
        // example ACTIVATING while a dialog is open, and also after destruct().
        return (mDeviceState == DeviceState.ACTIVATED && mPeripheral != null) ?
                mPeripheral.startAdvertise() : false;
    }

    /**
     * Advertise停止.
     *
     * @return 成否 (true:成功, false:失敗)
     */
    public boolean stopAdvertise() {
        return (mDeviceState == DeviceState.ACTIVATED && mPeripheral != null) ?
                mPeripheral.stopAdvertise() : false;
    }

    /**
     * Advertise状態を取得する.
     *
     * @return Advertise状態 (有効でなければINACTIVATED)
     */
    public Peripheral.AdvertiseState getAdvertiseState() {
        // While the state is not ACTIVATED, the Peripheral's own state is never consulted, so
        // callers see INACTIVATED even during ACTIVATING.
        return (mDeviceState == DeviceState.ACTIVATED && mPeripheral != null) ?
                mPeripheral.getAdvertiseState() : Peripheral.AdvertiseState.INACTIVATED;
    }

    /**
     * Scan開始.
     *
     * @return 成否 (true:成功, false:失敗)
     */
    public boolean startScan() {
        // The scan calls use the same ACTIVATED gate as the advertise calls, but they check
        // mCentral instead of mPeripheral.
        return (mDeviceState == DeviceState.ACTIVATED && mCentral != null) ?
                mCentral.startScan() : false;
    }

    /**
     * Scan停止.
     *
     * @return 成否 (true:成功, false:失敗)
     */
    public boolean stopScan() {
        return (mDeviceState == DeviceState.ACTIVATED && mCentral != null) ?
                mCentral.stopScan() : false;
    }

    /**
     * Scan状態を取得する.
     *
     * @return Scan状態 (有効でなければINACTIVATED)
     */
    public Central.ScanState getScanState() {
        return (mDeviceState == DeviceState.ACTIVATED && mCentral != null) ? mCentral.getScanState()
                : Central.ScanState.INACTIVATED;
    }

    /**
     * 疎通要求ソケットリスト取得.
     *
     * @return 疎通要求ソケットリスト (有効でなければnull)
     */
    public List<BluetoothLowEnergySocket> getConnectionRequestedSocketList() {
        // Null, not an empty list, signals that the device is not ACTIVATED, so callers must check
        // for null before iterating.
        return (mDeviceState == DeviceState.ACTIVATED && mPeripheral != null)
                ? mPeripheral.getConnectionRequestedSocketList() : null;
    }

    /**
     * 検知済みソケットリスト取得.
     *
     * @return 検知済みソケットリスト (有効でなければnull)
     */
    public List<BluetoothLowEnergySocket> getDetectedSocketList() {
        // Like the peripheral list, this returns null whenever the state is not ACTIVATED or
        // Central was never built.
        return (mDeviceState == DeviceState.ACTIVATED && mCentral != null)
                ? mCentral.getDetectedSocketList() : null;
    }

    /**
     * Peripheral側の機能のセットアップ.
     *
     * @return 成否 (true:成功, false:失敗)
     */
    private boolean initPeripheral() {
        // Copies the outer Config field by field into a Peripheral.Config, including each
        // attribute pair. Any exception, from the copy or from the Peripheral constructor, is
        // printed and becomes false. For example, if setAttribute was never called, getAttribute()
        // returns null and the loop throws NullPointerException. The result is then false, and the
        // receiver sets INACTIVATED.
        boolean result = false;
        try {
            Peripheral.Config config = new Peripheral.Config();
            config.setServiceId(mConfig.getServiceId());
            config.setId(mConfig.getId());
            for (Map.Entry<String, String> entry : mConfig.getAttribute().entrySet()) {
                config.setAttribute(entry.getKey(), entry.getValue());
            }
            config.setServiceUuid(mConfig.getServiceUuid());
            config.setPeripheralAdvertisementUuid(mConfig.getPeripheralAdvertisementUuid());
            config.setCentralAdvertisementUuid(mConfig.getCentralAdvertisementUuid());
            config.setUplinkUuid(mConfig.getUplinkUuid());
            config.setDownlinkUuid(mConfig.getDownlinkUuid());

            // mPeripheral is assigned only if the constructor returns normally, and result turns
            // true only after that assignment.
            mPeripheral = new Peripheral(config, mActivity);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Central側の機能のセットアップ.
     *
     * @return 成否 (true:成功, false:失敗)
     */
    private boolean initCentral() {
        // Performs the same copy into a Central.Config. The receiver joins the two init calls with
        // &&, so this runs only after initPeripheral has returned true.
        boolean result = false;
        try {
            Central.Config config = new Central.Config();
            config.setServiceId(mConfig.getServiceId());
            config.setId(mConfig.getId());
            for (Map.Entry<String, String> entry : mConfig.getAttribute().entrySet()) {
                config.setAttribute(entry.getKey(), entry.getValue());
            }
            config.setServiceUuid(mConfig.getServiceUuid());
            config.setPeripheralAdvertisementUuid(mConfig.getPeripheralAdvertisementUuid());
            config.setCentralAdvertisementUuid(mConfig.getCentralAdvertisementUuid());
            config.setUplinkUuid(mConfig.getUplinkUuid());
            config.setDownlinkUuid(mConfig.getDownlinkUuid());

            mCentral = new Central(config, mActivity);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * ダミーActivityを起動してBluetoothデバイスを有効化する.
     */
    private void enableBluetooth() {
        // The INACTIVATED guard stops a second enable request from launching while one is in
        // progress. Setting ACTIVATING after the launch is what lets requestPermission() proceed
        // when BLUETOOTH_DEVICE_ENABLED comes back.
        if (mDeviceState == DeviceState.INACTIVATED) {
            // BluetoothSwitch is started from mActivity so it can show the system enable dialog.
            // Its answer reaches this class only as a local broadcast to the Receiver.
            Intent i = new Intent(mActivity, BluetoothSwitch.class);
            i.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
            mActivity.startActivity(i);
            mDeviceState = DeviceState.ACTIVATING;
        }
    }

    /**
     * ダミーActivityを起動してパーミッションを要求する.
     */
    private void requestPermission() {
        // Called from the constructor and on BLUETOOTH_DEVICE_ENABLED. Because of the ACTIVATING
        // guard, an ENABLED broadcast that arrives after DISABLED or DENIED has set INACTIVATED
        // launches nothing.
        if (mDeviceState == DeviceState.ACTIVATING) {
            Intent i = new Intent(mActivity, BluetoothSwitch.class);
            i.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.REQUEST_PERMISSIONS);
            mActivity.startActivity(i);
        }
    }

    /** 設定項目. */
    private Config mConfig;

    /** Bluetoothデバイスの状態. */
    private DeviceState mDeviceState = DeviceState.UNSUPPORTED;

    /** 各種Bluetoothデバイスに共通なリソースを提供するクラス. */
    private BluetoothManager mBluetoothManager;

    /** Bluetoothアクションを受け取るレシーバ. */
    private Receiver mReceiver;

    /** Bluetoothデバイス自身に関するパラメータ情報やBluetoothの機能. */
    private BluetoothAdapter mBluetoothAdapter;

    /** Peripheral側の機能. */
    private Peripheral mPeripheral;

    /** Central側の機能. */
    private Central mCentral;

    /**
     * Bluetooth関連のアクションを受け取り、Bluetoothデバイスの状態を変化させる.
     * <ol>
     * <li><b>BLUETOOTH_ON処理</b>
     * <br>パーミッションを要求する.</li>
     * <li><b>BLUETOOTH_OFF処理</b>
     * <br>Bluetoothデバイスを無効状態にする.</li>
     * <li><b>PERMISSION_GRANTED処理</b>
     * <br>Peripheral側・Central側の機能をセットアップし、成否に応じて有効・無効状態にする.</li>
     * <li><b>PERMISSION_DENIED処理</b>
     * <br>Bluetoothデバイスを無効状態にする.</li>
     * </ol>
     *
     */
    private class Receiver extends BroadcastReceiver {

        /** レシーバ登録状態. */
        private boolean mRegistered = false;

        /**
         * Listens for exactly the four actions that BluetoothSwitch broadcasts back. It is created
         * by the outer constructor only after BLE support and a BluetoothManager have been found.
         */
        public Receiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BLUETOOTH_DEVICE_ENABLED);
            filter.addAction(BLUETOOTH_DEVICE_DISABLED);
            filter.addAction(PERMISSION_GRANTED);
            filter.addAction(PERMISSION_DENIED);

            // Registered on mActivity's local broadcasts, which only BluetoothSwitch inside this
            // app sends; destruct() must unregister on the same context.
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(this, filter);
            mRegistered = true;
        }

        /**
         * レシーバの登録を解除する.
         */
        public void destruct() {
            // The flag is cleared before unregistering, so unregistration happens at most once,
            // whether it is called from the outer destruct() or from finalize().
            if (mRegistered) {
                mRegistered = false;
                LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);
            }
        }

        /* (非 Javadoc)
         * @see java.lang.Object#finalize()
         */
        @Override
        protected void finalize() {
            destruct();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The ENABLED action only advances to the permission step; the state stays ACTIVATING
            // until a permission answer arrives.
            if (action.equals(BLUETOOTH_DEVICE_ENABLED)) {
                Logger.d(TAG, "Bluetooth device enabled.");
                requestPermission();

            } else if (action.equals(BLUETOOTH_DEVICE_DISABLED)) {
                Logger.d(TAG, "Bluetooth device disabled.");
                // A refused enable dialog leaves the state INACTIVATED and nothing is relaunched,
                // because enableBluetooth() is called only from the constructor.
                mDeviceState = DeviceState.INACTIVATED;

            } else if (action.equals(PERMISSION_GRANTED)) {
                Logger.d(TAG, "Permission granted.");
                // Both parts must initialise for ACTIVATED. The && skips initCentral when
                // initPeripheral fails, and a failure in either one gives INACTIVATED.
                if (initPeripheral() && initCentral()) {
                    mDeviceState = DeviceState.ACTIVATED;
                } else {
                    Logger.e(TAG, "Failed to initialization.");
                    mDeviceState = DeviceState.INACTIVATED;
                }

            } else if (action.equals(PERMISSION_DENIED)) {
                Logger.d(TAG, "Permission denied.");
                // After a denial, every gated call returns its inactive value; this class does not
                // ask again for the permission.
                mDeviceState = DeviceState.INACTIVATED;

            }
        }
    }

    /**
     * 設定項目.
     *
     */
    public static class Config {
        /** サービス種別. */
        private String mServiceId;
        /** 自機ID. */
        private String mId;
        /** 自機が提供する各種アドレス等. */
        private Map mAttribute;
        /** UUID：サービス. */
        private String mServiceUuid;
        /** UUID：Peripheralの広告. */
        private String mPeripheralAdvertisementUuid;
        /** UUID：Centralの広告. */
        private String mCentralAdvertisementUuid;
        /** UUID：Peripheralが受信側. */
        private String mUplinkUuid;
        /** UUID：Peripheralが送信側. */
        private String mDownlinkUuid;

        /**
         * サービス種別を設定する.
         *
         * @param serviceId サービス種別
         */
        public void setServiceId(String serviceId) {
            mServiceId = serviceId;
        }

        /**
         * サービス種別を取得する.
         *
         * @return サービス種別
         */
        public String getServiceId() {
            return mServiceId;
        }

        /**
         * 自機IDを設定する.
         *
         * @param id 自機ID
         */
        public void setId(String id) {
            mId = id;
        }

        /**
         * 自機IDを取得する.
         *
         * @return 自機ID
         */
        public String getId() {
            return mId;
        }

        /**
         * 自機属性(IPアドレス等)を設定する.
         *
         * @param key 属性名
         * @param value 値
         */
        public void setAttribute(String key, String value) {
            // The map is created on the first setAttribute call, so getAttribute() returns null
            // until then. A repeated key replaces its earlier value, as HashMap.put does.
            if (mAttribute == null) {
                mAttribute = new HashMap();
            }
            mAttribute.put(key, value);
        }

        /**
         * 自機属性(IPアドレス等)を取得する.
         *
         * @return 自機属性
         */
        public Map<String, String> getAttribute() {
            // Returns the field itself, which initPeripheral and initCentral iterate directly;
            // this is null if no attribute was ever set.
            return mAttribute;
        }

        /**
         * UUID：サービスを設定する.
         *
         * @param uuid UUID：サービス
         */
        public void setServiceUuid(String uuid) {
            mServiceUuid = uuid;
        }

        /**
         * UUID：サービスを取得する.
         *
         * @return UUID：サービス
         */
        public String getServiceUuid() {
            return mServiceUuid;
        }

        /**
         * UUID：Peripheralの広告を設定する.
         *
         * @param uuid UUID：Peripheralの広告
         */
        public void setPeripheralAdvertisementUuid(String uuid) {
            mPeripheralAdvertisementUuid = uuid;
        }

        /**
         * UUID：Peripheralの広告を取得する.
         *
         * @return UUID：Peripheralの広告
         */
        public String getPeripheralAdvertisementUuid() {
            return mPeripheralAdvertisementUuid;
        }

        /**
         * UUID：Centralの広告を設定する.
         *
         * @param uuid UUID：Centralの広告
         */
        public void setCentralAdvertisementUuid(String uuid) {
            mCentralAdvertisementUuid = uuid;
        }

        /**
         * UUID：Centralの広告を取得する.
         *
         * @return UUID：Centralの広告
         */
        public String getCentralAdvertisementUuid() {
            return mCentralAdvertisementUuid;
        }

        /**
         * UUID：Uplinkを設定する.
         *
         * @param uuid UUID：Uplink
         */
        public void setUplinkUuid(String uuid) {
            mUplinkUuid = uuid;
        }

        /**
         * UUID：Uplinkを取得する.
         *
         * @return UUID：Uplink
         */
        public String getUplinkUuid() {
            return mUplinkUuid;
        }

        /**
         * UUID：Downlinkを設定する.
         *
         * @param uuid UUID：Downlink
         */
        public void setDownlinkUuid(String uuid) {
            mDownlinkUuid = uuid;
        }

        /**
         * UUID：Downlinkを取得する.
         *
         * @return UUID：Downlink
         */
        public String getDownlinkUuid() {
            return mDownlinkUuid;
        }

        /**
         * コンフィグ値チェック.
         *
         * @return 有効無効状態 (true:有効, false:無効)
         */
        private boolean isValid() {
            // Every String field must be non-null and non-empty. The attribute map is not checked,
            // so a config with no attributes passes here.
            return (mServiceId != null && !mServiceId.isEmpty()
                    && mId != null && !mId.isEmpty()
                    && mServiceUuid != null && !mServiceUuid.isEmpty()
                    && mPeripheralAdvertisementUuid != null && !mPeripheralAdvertisementUuid.isEmpty()
                    && mCentralAdvertisementUuid != null && !mCentralAdvertisementUuid.isEmpty()
                    && mUplinkUuid != null && !mUplinkUuid.isEmpty()
                    && mDownlinkUuid != null && !mDownlinkUuid.isEmpty());
        }
    }
}
