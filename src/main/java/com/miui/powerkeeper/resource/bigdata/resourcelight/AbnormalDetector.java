/*
 * Measures average battery drain over each sleep-mode period and logs it when it exceeds a
 * threshold. init registers the detector with the sleep-mode controller from a background thread
 * after a 5 second wait. onSleepMode(true) then records a start time and battery reading into the
 * shared OriginalData. onSleepMode(false) records the stop values and runs the check, which relies
 * on a start having been recorded first.
 */
package com.miui.powerkeeper.resource.bigdata.resourcelight;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.statemachine.SleepModeControllerNew;

public class AbnormalDetector implements PowerKeeperInterface.SleepModeListener{

    private static final boolean DEBUG = Log.isLoggable("debug.detector", Log.DEBUG);
    public static final long HOUR_TO_MS = 60 * 60 * 1000L;
    /**
     * Threshold in charge units per hour. It is 20 normally and drops to 1 when the debug.detector
     * tag is loggable at DEBUG, so that nearly any drain gets logged.
     */
    public static final long CURRENTNOW_STANDARD = DEBUG ? 1L : 20L;
    public static String TAG = "AbnormalDetctor";
    public static String TAG_OPT = "OPT-TF-Power";

    private final OriginalData mOriginalData;
    private Context mContext = null;

    public AbnormalDetector(Context context) {
        if (DEBUG) Log.d(TAG, "AbnormalDetector()");
        mOriginalData = new OriginalData();
        mContext = context;
    }


    public void checkStandbyAvCurrent(OriginalData originalData) {
        long elapsedTime = originalData.mStopTimeMs - originalData.mStartTimeMs;
        // Guards the division below; a stop time not after the start throws
        // IllegalArgumentException out of stopRecoderBatterStats.
        if (elapsedTime <= 0) {
            throw new IllegalArgumentException("Elapsed time must be greater than zero.");
        }
        // Drop in charge scaled to one hour. Example: a drop of 10 over 1,800,000 ms gives 10 *
        // 3,600,000 / 1,800,000 = 20, which is not above 20 and so is not logged.
        int avCurrent = (int) ((originalData.mStartChargeCounter - originalData.mStopChargeCounter) * HOUR_TO_MS / elapsedTime);
        if (avCurrent > CURRENTNOW_STANDARD) {
            Log.e(TAG_OPT, "avgCurrent= " + avCurrent);
        }
    }

    public void init() {
        Log.d(TAG, "init()");
        Thread waitRegister = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag; registration still goes ahead after an
                    // interrupted wait.
                    Thread.currentThread().interrupt();
                }
                SleepModeControllerNew sleepModeController = SleepModeControllerNew.getInstance();
                if (sleepModeController != null) {
                    Log.d(TAG, "register()");
                    sleepModeController.registerSleepListener(AbnormalDetector.this);
                }

            }
        });
        waitRegister.start();
    }


    @Override
    public void onSleepMode(boolean enabled) {
        Log.d(TAG, "onSleepMode start=" + enabled);
        if (enabled) {
            startRecoderBatterStats();
        } else {
            stopRecoderBatterStats();
        }
    }


    public void startRecoderBatterStats() {
        // Start the estimator.
        Log.d(TAG, "startRecoderBatterStats");

        long startTimeMs = SystemClock.elapsedRealtime();
        double startChargeCounter = BSHelper.getCurrentBatteryCap();
        mOriginalData.reset();
        mOriginalData.mStartTimeMs = startTimeMs;
        mOriginalData.mStartChargeCounter = startChargeCounter;
    }


    public void stopRecoderBatterStats() {
        Log.d(TAG, "stopRecoderBatterStats");
        /* Stop detector. */
        long stopTimeMs = SystemClock.elapsedRealtime();
        double stopChargeCounter = BSHelper.getCurrentBatteryCap();
        mOriginalData.mStopTimeMs = stopTimeMs;
        mOriginalData.mStopChargeCounter = stopChargeCounter;
        /*check standby current */
        checkStandbyAvCurrent(mOriginalData);
    }
}
