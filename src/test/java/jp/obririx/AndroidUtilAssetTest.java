/*
 * Reads one bundled asset three ways and expects it to exist, to have the expected byte count and
 * to hold exactly those bytes.
 */
package jp.obririx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs on the resource package with the test's asset folder. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtilAssetTest {
	@Test
	public void presentAsset() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both size and content are compared, so the asset must hold exactly these bytes with
		// nothing trailing.
		byte[] expected = "http://127.0.0.1:18080/obb".getBytes();
		assertTrue(AndroidUtil.isExistAssetFile(activity, "ObbDownload.url"));
		assertEquals(expected.length, AndroidUtil.AssetFileSize(activity, "ObbDownload.url"));
		assertArrayEquals(expected, AndroidUtil.AssetFileRead(activity, "ObbDownload.url"));
	}
}
