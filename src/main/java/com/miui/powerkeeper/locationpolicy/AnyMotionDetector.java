/*
 * Samples the accelerometer over two back-to-back windows of SAMPLING_WINDOW_MILLIS and compares
 * their mean vectors. checkForAnyMotion registers the listener, takes a wake lock and posts
 * mWindowEnd on the handler. The listener adds each sample to mSum and mCount. mWindowEnd stores
 * the first mean, clears the sums and reposts itself, then on its second run computes the angle
 * and finishes. The sensor thread and the handler share all measurement state and touch it only
 * under mLock.
 */
package com.miui.powerkeeper.locationpolicy;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

/**
 * Tells whether the phone moved by comparing the mean accelerometer (gravity) direction of two
 * sampling windows. The answer goes to the callback on the given handler: RESULT_MOVED when the
 * angle between the two directions exceeds THRESHOLD_ANGLE, RESULT_STATIONARY otherwise, and
 * RESULT_UNKNOWN when no accelerometer samples arrived.
 */
public class AnyMotionDetector {
    private static final String TAG = "PowerKeeper.AnyMotion";

    public interface Callback {
        void onAnyMotionResult(int result);
    }

    public static final int RESULT_UNKNOWN = -1;
    public static final int RESULT_STATIONARY = 0;
    public static final int RESULT_MOVED = 1;

    /** Degrees between the two mean gravity vectors above which the phone counts as moved. */
    private static final float THRESHOLD_ANGLE = 2f;
    private static final long SAMPLING_WINDOW_MILLIS = 3000;
    /**
     * 12 s, twice the length of both windows together, so the wake lock lapses on its own if
     * finishLocked is never reached.
     */
    private static final long WAKELOCK_TIMEOUT_MILLIS = 4 * SAMPLING_WINDOW_MILLIS;

    private final Handler mHandler;
    private final SensorManager mSensorManager;
    private final Sensor mAccelSensor;
    private final Callback mCallback;
    private final PowerManager.WakeLock mWakeLock;
    private final Object mLock = new Object();

    private boolean mMeasuring;
    /**
     * 0 while the first window is sampled, 1 during the second.
     */
    private int mWindow;
    /**
     * Running sums of x, y and z for the current window; divided by mCount when the window ends to
     * give its mean.
     */
    private final double[] mSum = new double[3];
    private int mCount;
    private double[] mFirstMean;

    public AnyMotionDetector(PowerManager pm, Handler handler, SensorManager sm, Callback callback) {
        mHandler = handler;
        mSensorManager = sm;
        mAccelSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mCallback = callback;
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference counted, so the one release in finishLocked frees the lock at once.
        mWakeLock.setReferenceCounted(false);
    }

    /** Starts one measurement; a call while one runs is ignored. */
    public void checkForAnyMotion() {
        synchronized (mLock) {
            if (mMeasuring) {
                return;
            }
            // With no accelerometer the result goes out through the handler and mMeasuring stays
            // false, so a later call tries again.
            if (mAccelSensor == null) {
                postResult(RESULT_UNKNOWN);
                return;
            }
            mMeasuring = true;
            mWindow = 0;
            mFirstMean = null;
            resetWindow();
            mWakeLock.acquire(WAKELOCK_TIMEOUT_MILLIS);
            mSensorManager.registerListener(mListener, mAccelSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mHandler.postDelayed(mWindowEnd, SAMPLING_WINDOW_MILLIS);
        }
    }

    /** Drops a running measurement without a result. */
    public void stop() {
        synchronized (mLock) {
            if (!mMeasuring) {
                return;
            }
            finishLocked();
        }
    }

    private void finishLocked() {
        mMeasuring = false;
        // Removing mWindowEnd stops a pending window end from firing after stop; the mMeasuring
        // check in run covers one that is already running.
        mHandler.removeCallbacks(mWindowEnd);
        mSensorManager.unregisterListener(mListener);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private void resetWindow() {
        mSum[0] = mSum[1] = mSum[2] = 0;
        mCount = 0;
    }

    private final Runnable mWindowEnd = new Runnable() {
        @Override
        public void run() {
            int result;
            synchronized (mLock) {
                if (!mMeasuring) {
                    return;
                }
                // A window with no samples, whether first or second, gives RESULT_UNKNOWN and ends
                // the measurement.
                if (mCount == 0) {
                    result = RESULT_UNKNOWN;
                } else if (mWindow == 0) {
                    mFirstMean = new double[] {mSum[0] / mCount, mSum[1] / mCount, mSum[2] / mCount};
                    mWindow = 1;
                    resetWindow();
                    // Reposting this same runnable makes its next run take the else branch, since
                    // mWindow is now 1.
                    mHandler.postDelayed(this, SAMPLING_WINDOW_MILLIS);
                    return;
                } else {
                    double[] second = {mSum[0] / mCount, mSum[1] / mCount, mSum[2] / mCount};
                    float angle = angleBetween(mFirstMean, second);
                    Log.d(TAG, "angle between windows: " + angle);
                    result = angle > THRESHOLD_ANGLE ? RESULT_MOVED : RESULT_STATIONARY;
                }
                finishLocked();
            }
            // Called after leaving mLock, so the sensor thread is not blocked while the callback
            // runs.
            mCallback.onAnyMotionResult(result);
        }
    };

    private void postResult(final int result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onAnyMotionResult(result);
            }
        });
    }

    /**
     * Angle in degrees from acos of the normalized dot product. Example: a = (0, 0, 9.8) and b =
     * (0, 0.34, 9.8) give cos about 0.99940 and about 1.99 degrees, just under THRESHOLD_ANGLE, so
     * the result is stationary. A zero-length vector yields 0.
     */
    static float angleBetween(double[] a, double[] b) {
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        double na = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        double nb = Math.sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2]);
        if (na == 0 || nb == 0) {
            return 0f;
        }
        // Rounding can push the ratio just past 1 or -1, where acos returns NaN; clamping keeps
        // the result a number.
        double cos = Math.max(-1d, Math.min(1d, dot / (na * nb)));
        return (float) Math.toDegrees(Math.acos(cos));
    }

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            synchronized (mLock) {
                if (!mMeasuring) {
                    return;
                }
                mSum[0] += event.values[0];
                mSum[1] += event.values[1];
                mSum[2] += event.values[2];
                mCount++;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
