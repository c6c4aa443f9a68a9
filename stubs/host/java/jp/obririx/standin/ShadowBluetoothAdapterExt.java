/*
 * Stand-in for the device's Bluetooth radio: Robolectric's adapter, plus a way for a test to say
 * that the device supports offloaded filtering and scan batching (Robolectric answers false and
 * has no setter for them).
 */
package jp.obririx.standin;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowBluetoothAdapterExt extends ShadowBluetoothAdapter {
	private boolean offloadedFiltering;
	private boolean offloadedScanBatching;

	public void setOffloaded(boolean filtering, boolean scanBatching) {
		offloadedFiltering = filtering;
		offloadedScanBatching = scanBatching;
	}

	@Implementation
	protected boolean isOffloadedFilteringSupported() {
		return offloadedFiltering;
	}

	@Implementation
	protected boolean isOffloadedScanBatchingSupported() {
		return offloadedScanBatching;
	}
}
