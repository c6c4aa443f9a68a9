/*
 * Follows BluetoothLowEnergy's device state from construction on. With the radio on it goes
 * straight to the permission request. With the radio off it first starts BluetoothSwitch to turn
 * the radio on. Refusing either step leaves INACTIVATED, and a device without BLE is UNSUPPORTED
 * with no activity started. destruct takes an activated instance to UNSUPPORTED, after which
 * scanning can't start.
 */
package jp.obririx.peerlink.ble;

import static jp.obririx.peerlink.ble.BleTestDevice.answerPermission;
import static jp.obririx.peerlink.ble.BleTestDevice.idle;
import static jp.obririx.peerlink.ble.BleTestDevice.radio;
import static jp.obririx.peerlink.ble.BleTestDevice.runSwitch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import jp.obririx.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLowEnergyTest {
	private MainActivity activity;

	@Before
	public void start() {
		// Each test gets a fresh activity, so intents started in one test don't reach another.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void radioOnAsksForLocationThenActivatesAndDestructReleases() {
		BluetoothLowEnergy ble = BleTestDevice.activate(activity, "me");
		// Activation alone starts neither advertising nor scanning.
		assertEquals(Peripheral.AdvertiseState.INACTIVATED, ble.getAdvertiseState());
		assertEquals(Central.ScanState.INACTIVATED, ble.getScanState());
		ble.destruct();
		assertEquals(BluetoothLowEnergy.DeviceState.UNSUPPORTED, ble.getDeviceState());
		assertFalse(ble.startScan());
	}

	@Test
	public void radioOffAsksToTurnItOnFirst() {
		radio(false);
		BluetoothLowEnergy ble = new BluetoothLowEnergy(BleTestDevice.config("me"), activity);
		// With the radio off the constructor waits in ACTIVATING for the switch.
		assertEquals(BluetoothLowEnergy.DeviceState.ACTIVATING, ble.getDeviceState());
		BluetoothSwitch enable = runSwitch(activity, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
		// The radio is turned on before the enable request is answered, so the answer finds it on.
		radio(true);
		// Answers, with RESULT_OK, the enable request that the switch started for a result.
		shadowOf(enable).receiveResult(shadowOf(enable).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		idle();
		// Once the radio is on, the switch is started again to ask for permissions.
		answerPermission(runSwitch(activity, BluetoothSwitch.REQUEST_PERMISSIONS), PackageManager.PERMISSION_GRANTED);
		assertEquals(BluetoothLowEnergy.DeviceState.ACTIVATED, ble.getDeviceState());
		ble.destruct();
	}

	@Test
	public void refusalsLeaveItInactivatedAndNoBleIsUnsupported() {
		radio(false);
		BluetoothLowEnergy refused = new BluetoothLowEnergy(BleTestDevice.config("me"), activity);
		BluetoothSwitch enable = runSwitch(activity, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
		// Cancelling the enable request leaves the instance INACTIVATED.
		shadowOf(enable).receiveResult(shadowOf(enable).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(BluetoothLowEnergy.DeviceState.INACTIVATED, refused.getDeviceState());
		refused.destruct();
		// Clears leftover started intents so that the next runSwitch reads the next instance's
		// request.
		shadowOf(activity).clearNextStartedActivities();

		radio(true);
		BluetoothLowEnergy denied = new BluetoothLowEnergy(BleTestDevice.config("me"), activity);
		answerPermission(runSwitch(activity, BluetoothSwitch.REQUEST_PERMISSIONS), PackageManager.PERMISSION_DENIED);
		assertEquals(BluetoothLowEnergy.DeviceState.INACTIVATED, denied.getDeviceState());
		assertNull(denied.getDetectedSocketList());
		// A later PERMISSION_GRANTED broadcast does not activate an instance whose permission was
		// denied.
		activity.sendBroadcast(new Intent(BluetoothLowEnergy.PERMISSION_GRANTED));
		idle();
		assertEquals(BluetoothLowEnergy.DeviceState.INACTIVATED, denied.getDeviceState());
		denied.destruct();
		shadowOf(activity).clearNextStartedActivities();

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		BluetoothLowEnergy unsupported = new BluetoothLowEnergy(BleTestDevice.config("me"), activity);
		assertEquals(BluetoothLowEnergy.DeviceState.UNSUPPORTED, unsupported.getDeviceState());
		// Without BLE no switch activity is started at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
