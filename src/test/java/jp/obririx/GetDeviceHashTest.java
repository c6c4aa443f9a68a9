/*
 * Checks GetDeviceHash against values recomputed here from platform APIs: its MAC map against
 * NetworkInterface, its chosen MAC string against the wlan0-then-eth0 rule, and its hash against
 * an HmacMD5 over the serial and that MAC.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Build;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetDeviceHashTest {
	@Test
	public void macMapHoldsEveryInterfaceAndWlan0WinsOverEth0() throws Exception {
		Map<String, String> macs = GetDeviceHash.getMacAddress();
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] raw = intf.getHardwareAddress();
			// An interface without a hardware address maps to null; otherwise its entry starts
			// with the first byte as two uppercase hex digits.
			assertEquals(raw == null ? null : String.format("%02X", raw[0]), raw == null ? macs.get(intf.getName()) : macs.get(intf.getName()).substring(0, 2));
		}
		String wlan0 = macs.get("wlan0");
		String eth0 = macs.get("eth0");
		// wlan0 is used when it is present and non-empty, then eth0, else the empty string.
		String expected = (wlan0 != null && !wlan0.isEmpty()) ? wlan0 : (eth0 != null ? eth0 : "");
		assertEquals(expected, GetDeviceHash.getMacAddressStringOS6());
	}

	@Test
	public void deviceHashIsTheSaltedHmacOfSerialAndMac() throws Exception {
		GetDeviceHash hash = new GetDeviceHash();
		String value = hash.get(RuntimeEnvironment.getApplication(), "salt");

		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec("salt".getBytes(), "HmacMD5"));
		StringBuilder expected = new StringBuilder();
		// The key is the salt's bytes, the message is Build.SERIAL followed by the MAC string, and
		// the result is lowercase hex, two digits per byte; a different salt must give a different
		// value.
		for (byte b : mac.doFinal((Build.SERIAL + GetDeviceHash.getMacAddressStringOS6()).getBytes())) {
			expected.append(String.format("%02x", b));
		}
		assertEquals(expected.toString(), value);
		assertNotEquals(value, hash.get(RuntimeEnvironment.getApplication(), "other salt"));
	}
}
