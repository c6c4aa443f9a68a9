/*
 * Short-lived activity that performs one system interaction, chosen by the BLUETOOTH_SWITCH extra,
 * then reports the outcome to BluetoothLowEnergy as a local broadcast and finishes. Value 0 opens
 * the system enable-Bluetooth dialog, and value 2 checks or requests ACCESS_COARSE_LOCATION. Any
 * other value logs and finishes. The request codes reuse these same values, and that is how the
 * result callbacks recognise their own request.
 */
package jp.obririx.peerlink.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import jp.obririx.Logger;

/**
 * Bluetoothデバイスの有効化、パーミッション許可ダイアログの選択を担当するダミーActivity.
 *
 */
public class BluetoothSwitch extends Activity {

    /** ログ用. */
    private static final String TAG = "BluetoothSwitch";

    /** Intent送信用の情報キー：Bluetooth切替. */
    final public static String BLUETOOTH_SWITCH = "BLUETOOTH_SWITCH";

    /** 情報値：Bluetoothデバイス有効化. */
    final public static int BLUETOOTH_DEVICE_ON = 0;

    /** 情報値：Bluetoothデバイス無効化(未使用). */
    final public static int BLUETOOTH_DEVICE_OFF = 1;

    /** 情報値：パーミッション要求. */
    final public static int REQUEST_PERMISSIONS = 2;

    /** エラー値. */
    private static final int ERROR = -1;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extra is absent, ERROR (-1) is returned, so that case falls through to the
        // final else branch.
        int request = this.getIntent().getIntExtra(BLUETOOTH_SWITCH, ERROR);
        if (request == BLUETOOTH_DEVICE_ON) {
            // Bluetoothデバイスをオンにするよう要求する
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The value 0 doubles as the request code that onActivityResult compares against
            // BLUETOOTH_DEVICE_ON.
            startActivityForResult(intent, request);

        } else if (request == BLUETOOTH_DEVICE_OFF) {
            // 使わないものが来た場合
            Logger.e(TAG, "Unsupported.");
            this.finish();

        } else if (request == REQUEST_PERMISSIONS) {
            // 位置情報取得パーミッションの要求をする.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // If the permission is already held, the answer is broadcast at once and no dialog
                // is shown.
                Intent intent = new Intent(BluetoothLowEnergy.PERMISSION_GRANTED);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                this.finish();
            } else {
                // this: CALLBACK -> onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_PERMISSIONS);
            }

        } else {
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
            // Any result other than RESULT_OK, including the user cancelling the dialog, is
            // reported as DISABLED.
            Intent intent = new Intent(resultCode == Activity.RESULT_OK ?
                    BluetoothLowEnergy.BLUETOOTH_DEVICE_ENABLED :
                        BluetoothLowEnergy.BLUETOOTH_DEVICE_DISABLED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.finish();
        }
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // An empty grantResults array is treated as denied, the same as an explicit refusal.
            // Only the first entry is read, since exactly one permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(BluetoothLowEnergy.PERMISSION_GRANTED);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                this.finish();
            } else {
                Intent intent = new Intent(BluetoothLowEnergy.PERMISSION_DENIED);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                this.finish();
            }
        }
    }
}
