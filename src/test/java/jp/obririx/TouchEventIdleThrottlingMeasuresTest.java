/*
 * start and stop report whether the state changed: each returns false when the measures are
 * already in the requested state. After shutdown, start throws RejectedExecutionException, so
 * start hands work to an executor that shutdown closes.
 */
package jp.obririx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchEventIdleThrottlingMeasuresTest {
	@Test
	public void startStopShutdown() {
		TouchEventIdleThrottlingMeasures measures = new TouchEventIdleThrottlingMeasures();
		assertFalse(measures.stop());
		assertTrue(measures.start());
		assertFalse(measures.start());
		assertTrue(measures.stop());
		assertFalse(measures.stop());
		assertTrue(measures.start());
		measures.stop();
		measures.shutdown();
		assertThrows(RejectedExecutionException.class, measures::start);
	}
}
