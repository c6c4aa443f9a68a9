package jp.obririx;

import android.app.Instrumentation;
import android.view.KeyEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TouchEventIdleThrottlingMeasures {
    private static final int INTERVAL_MS = 1000;

    private final ScheduledExecutorService mScheduler =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mFuture;

    /**
     * Start sending simulated key inputs at a fixed interval
     *
     * @return True if the simulated inputs were started. False if the simulated inputs have
     * already been running.
     */
    public boolean start() {
        // Give up if already started
        if (mFuture != null) {
            return false;
        }

        // The fixed delay counts from the end of each send, and the first send runs immediately.
        // sendKeyDownUpSync blocks, so it runs on the scheduler thread rather than the UI thread.
        mFuture = mScheduler.scheduleWithFixedDelay(new Runnable() {
            private final Instrumentation mInstrumentation = new Instrumentation();

            @Override
            public void run() {
                try {
                    mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_UNKNOWN);
                } catch (Throwable t) {
                    Logger.e("TouchEventIdleThrottlingMeasures", t.getMessage());
                }
            }
        }, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
        Logger.d("TouchEventIdleThrottlingMeasures", "Started.");
        return true;
    }

    /**
     * Stop sending simulated key inputs
     *
     * @return True if the simulated inputs were stopped. False if the simulated inputs were not
     * running.
     */
    public boolean stop() {
        if (mFuture != null) {
            // Passing false lets a send that is already in progress finish.
            if(!mFuture.cancel(false)){
                Logger.d("TouchEventIdleThrottlingMeasures","Failed to cancel.");
            }
            // Cleared even when cancel fails so that start can run again.
            mFuture = null;
            Logger.d("TouchEventIdleThrottlingMeasures", "Stopped.");
            return true;
        }
        return false;
    }

    /**
     * The executor cannot be restarted, so a start after this call is rejected.
     */
    public void shutdown() {
        mScheduler.shutdownNow();
    }
}
