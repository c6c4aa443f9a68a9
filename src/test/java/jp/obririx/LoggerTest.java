package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.Arrays;

import jp.obririx.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	@Test
	public void fiveLevelsReachTheEngineAndThrowablesGoToLog() {
		// heard is static, so earlier tests' entries are cleared before comparing the exact list.
		Engine.heard.clear();
		Logger.v("T", "1");
		Logger.d("T", "2");
		Logger.i("T", "3");
		Logger.w("T", "4");
		Logger.e("T", "5");
		assertEquals(Arrays.asList("v/T: 1", "d/T: 2", "i/T: 3", "w/T: 4", "e/T: 5"), Engine.heard);

		Throwable failure = new IllegalStateException("boom");
		Logger.e("T", "6", failure);
		// Still five entries, so the throwable call never reached the engine; ShadowLog holds it
		// with the same Throwable instance.
		assertEquals(5, Engine.heard.size());
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("T").get(0);
		assertEquals(Log.ERROR, item.type);
		assertEquals("6", item.msg);
		assertTrue(item.throwable == failure);
	}
}
