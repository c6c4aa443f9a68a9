/*
 * Works as a go-between Activity for Bluetooth requests. It reads a request value from the intent
 * that started it and opens the system dialog that asks the user either to turn Bluetooth on or to
 * make the device discoverable. When the user answers, it sends one of BluetoothClassic's four
 * action strings as a local broadcast and then finishes. The request value is also used as the
 * request code, which is how onActivityResult tells the two dialogs apart.
 */
package jp.obririx.peerlink.btc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import jp.obririx.Logger;

/**
 * Bluetoothデバイスの有効化、検出可能モードの許可ダイアログの選択を担当するダミーActivity.
 *
 */
public class BluetoothSwitch extends Activity {

    /** ログ用. */
    private static final String TAG = "BluetoothSwitch";

    /** Intent送信用の情報キー：Bluetooth切替. */
    final public static String BLUETOOTH_SWITCH = "BLUETOOTH_SWITCH";

    /** 情報値：Bluetoothデバイス有効化. */
    final public static int BLUETOOTH_DEVICE_ON = 0;

    /** 情報値：検出可能モード要求. */
    final public static int BLUETOOTH_DISCOVERABLE = 2;

    /** エラー値. */
    private static final int ERROR = -1;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request value doubles as the request code that onActivityResult matches.
        int request = this.getIntent().getIntExtra(BLUETOOTH_SWITCH, ERROR);
        // Only the values 0 and 2 open a dialog; for example, 2 starts the discoverable request
        // with request code 2, which the second branch of onActivityResult then matches.
        if (request == BLUETOOTH_DEVICE_ON) {
            // Bluetoothデバイスをオンにするよう要求する
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), request);

        } else if (request == BLUETOOTH_DISCOVERABLE) {
            // 検出可能モードにするよう要求する
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), request);

        } else {
            // Any other value, including the -1 default for a missing extra, ends here without a
            // broadcast, so nothing answers whoever started this activity.
            Logger.e(TAG, "Invalid request.");
            this.finish();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BLUETOOTH_DEVICE_ON) {
            // Only RESULT_OK counts as enabled; a cancelled dialog sends the disabled action.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(resultCode == Activity.RESULT_OK ?
                    BluetoothClassic.BLUETOOTH_DEVICE_ENABLED :
                        BluetoothClassic.BLUETOOTH_DEVICE_DISABLED));
            this.finish();
        } else if (requestCode == BLUETOOTH_DISCOVERABLE) {
            // The result code of a granted request is the discoverable duration in seconds.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(resultCode != Activity.RESULT_CANCELED ?
                    BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_ENABLED :
                        BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_DISABLED));
            this.finish();
        }
    }
}
