/*
 * Round-trips AdvertisementHeader through serialize and the byte-array constructor. It checks that
 * uuid, service id, id and attributes survive, including multi-byte text and a null attribute map,
 * and that truncated or empty input is rejected with IllegalArgumentException.
 */
package jp.obririx.peerlink.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementHeaderTest {
	@Test
	public void whatOneSideSerializesTheOtherReadsBack() {
		UUID uuid = UUID.randomUUID();
		byte[] data = new AdvertisementHeader(uuid, "game", "me", Collections.singletonMap("ip", "192.0.2.1")).serialize();
		AdvertisementHeader read = new AdvertisementHeader(data);
		assertEquals(uuid, read.getUuid());
		assertEquals("game", read.getServiceId());
		assertEquals("me", read.getId());
		assertEquals("192.0.2.1", read.getAttribute().get("ip"));

		// A null attribute map reads back as null, not as an empty map.
		assertNull(new AdvertisementHeader(new AdvertisementHeader(uuid, "game", "me", null).serialize()).getAttribute());
		// Japanese strings check that multi-byte UTF text keeps its characters across serialize
		// and read.
		AdvertisementHeader japanese = new AdvertisementHeader(new AdvertisementHeader(uuid, "ゲーム", "私", Collections.singletonMap("ip", "192.0.2.1")).serialize());
		assertEquals("ゲーム", japanese.getServiceId());
		assertEquals("私", japanese.getId());
		assertEquals("192.0.2.1", japanese.getAttribute().get("ip"));
		// The first 20 bytes of a valid header are too few to parse.
		assertThrows(IllegalArgumentException.class, () -> new AdvertisementHeader(Arrays.copyOf(data, 20)));
		assertThrows(IllegalArgumentException.class, () -> new AdvertisementHeader(new byte[0]));
	}
}
