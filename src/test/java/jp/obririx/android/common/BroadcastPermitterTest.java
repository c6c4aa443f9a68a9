/*
 * Checks that BroadcastPermitter holds a Wi-Fi multicast lock between EnableBroadcasting and
 * DisableBroadcasting.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;

import jp.obririx.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastPermitterTest {
	@Test
	public void lockIsHeldAfterEnableAndReleasedAfterDisable() {
		// Cleared so Enable takes a new lock; the test then reads that lock back by reflection to
		// check isHeld.
		TestDevice.setStatic(BroadcastPermitter.class, "sMulticastLock", null);
		BroadcastPermitter.EnableBroadcasting(RuntimeEnvironment.getApplication());
		WifiManager.MulticastLock lock = (WifiManager.MulticastLock) TestDevice.getStatic(BroadcastPermitter.class, "sMulticastLock");
		assertTrue(lock.isHeld());
		BroadcastPermitter.DisableBroadcasting(RuntimeEnvironment.getApplication());
		assertFalse(lock.isHeld());
	}
}
