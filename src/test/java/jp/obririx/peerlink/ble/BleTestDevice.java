/*
 * Helpers shared by the BLE tests. radio sets up Robolectric's Bluetooth adapter, and config
 * builds peer link settings from fixed UUIDs. activate follows what the system does: constructing
 * BluetoothLowEnergy starts BluetoothSwitch, runSwitch launches that activity from the recorded
 * intent, and answerPermission hands it the permission answer and drains the main looper, after
 * which the device state must be ACTIVATED.
 */
package jp.obririx.peerlink.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import jp.obririx.standin.ShadowBluetoothAdapterExt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The BLE device the tests run on, and the peer link's settings. */
final class BleTestDevice {
	/**
	 * CentralTest and PeripheralTest build remote GATT services from these same UUIDs, so they
	 * match what config gives the code.
	 */
	static final String SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb";
	static final String PERIPHERAL_ADVERTISEMENT_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
	static final String CENTRAL_ADVERTISEMENT_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
	static final String UPLINK_UUID = "0000ff03-0000-1000-8000-00805f9b34fb";
	static final String DOWNLINK_UUID = "0000ff04-0000-1000-8000-00805f9b34fb";
	/**
	 * Descriptor on the downlink characteristic that a central writes to turn on notifications, as
	 * PeripheralTest's connectRequest does.
	 */
	static final String CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

	/** A device with BLE whose radio is on or off, supporting what Peripheral needs. */
	static BluetoothAdapter radio(boolean on) {
		Context app = RuntimeEnvironment.getApplication();
		// Without this feature flag BluetoothLowEnergy reports UNSUPPORTED, as
		// BluetoothLowEnergyTest checks.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Shadow.extract returns the extended adapter shadow, whose setters are used below.
		ShadowBluetoothAdapterExt radio = Shadow.extract(adapter);
		radio.setEnabled(on);
		radio.setIsMultipleAdvertisementSupported(true);
		radio.setOffloaded(true, true);
		return adapter;
	}

	static BluetoothLowEnergy.Config config(String id) {
		BluetoothLowEnergy.Config config = new BluetoothLowEnergy.Config();
		config.setServiceId("game");
		config.setId(id);
		// The ip attribute travels inside the advertisement header.
		config.setAttribute("ip", "192.0.2.1");
		config.setServiceUuid(SERVICE_UUID);
		config.setPeripheralAdvertisementUuid(PERIPHERAL_ADVERTISEMENT_UUID);
		config.setCentralAdvertisementUuid(CENTRAL_ADVERTISEMENT_UUID);
		config.setUplinkUuid(UPLINK_UUID);
		config.setDownlinkUuid(DOWNLINK_UUID);
		return config;
	}

	static void idle() {
		// Runs the tasks queued on Robolectric's paused main looper now, which delivers the posted
		// callbacks before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the BluetoothSwitch that the activity started, as the system would. */
	static BluetoothSwitch runSwitch(Activity activity, int expectedRequest) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// activity started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothSwitch.class.getName(), intent.getComponent().getClassName());
		// The default -1 makes a missing extra fail the comparison.
		assertEquals(expectedRequest, intent.getIntExtra(BluetoothSwitch.BLUETOOTH_SWITCH, -1));
		return Robolectric.buildActivity(BluetoothSwitch.class, intent).setup().get();
	}

	static void answerPermission(BluetoothSwitch bluetoothSwitch, int result) {
		// Answers the coarse location request with the one result given.
		bluetoothSwitch.onRequestPermissionsResult(BluetoothSwitch.REQUEST_PERMISSIONS,
				new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {result});
		idle();
	}

	/** A BluetoothLowEnergy on a device whose radio is on, once the location permission is granted. */
	static BluetoothLowEnergy activate(Activity activity, String id) {
		radio(true);
		BluetoothLowEnergy ble = new BluetoothLowEnergy(config(id), activity);
		// The radio is already on, so the first switch asks for permissions rather than for
		// turning the radio on.
		answerPermission(runSwitch(activity, BluetoothSwitch.REQUEST_PERMISSIONS), PackageManager.PERMISSION_GRANTED);
		assertEquals(BluetoothLowEnergy.DeviceState.ACTIVATED, ble.getDeviceState());
		return ble;
	}
}
