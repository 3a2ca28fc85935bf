/*
 * Judges whether battery drain since startWorking exceeds what the dominant foreground scene
 * predicts. startWorking records a capacity and elapsed-realtime snapshot and starts the scene
 * policy. isPowerAbnormal compares the measured drop with the given scene's per-hour power over
 * the same span, scaled by the configured threshold. It also stores the average drain rate that
 * getAvgCurrent returns.
 */
package com.miui.powerkeeper.logsystem.policy;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.logsystem.config.ConfigManager;
import com.miui.powerkeeper.logsystem.config.Scene;

public class PowerCheckPolicy implements IWork {
    private static final String TAG = "LS-PowerCheckPolicy";
    private Context mContext;
    private PowerScenePolicy mScenePolicy;
    private double mLastPowerCapacity;
    private long mLastPowerLossTime;
    private double mAvgCurrent = 0;

    public PowerCheckPolicy(Context context) {
        mContext = context;
        mScenePolicy = new PowerScenePolicy(mContext);
    }

    /**
     * Capacity drop since the startWorking snapshot, which is positive while discharging.
     */
    private double calcActualPower() {
        double curPowerCapacity = BSHelper.getCurrentBatteryCap();
        Log.d(TAG, "calcActualPower curPowerCapacity = " + curPowerCapacity + ", mLastPowerCapacity = " + mLastPowerCapacity + ", Avg Power = " + (mLastPowerCapacity - curPowerCapacity) / ((SystemClock.elapsedRealtime() - mLastPowerLossTime) / 3600000.0));

        return (mLastPowerCapacity - curPowerCapacity);
    }

    /**
     * Scene power is treated as a per-hour rate. A power of 300 over 1,800,000 ms gives 300 *
     * 1800000 / 3600000 = 150.
     */
    private double calcEstimatedPower(Scene cur) {
        return ((double) cur.getPower() * (SystemClock.elapsedRealtime() - mLastPowerLossTime)) / (3600 * 1000.0);
    }

    @Override
    public void destroy() {
        mScenePolicy.destroy();
    }

    public double getAvgCurrent() {
        return mAvgCurrent;
    }

    public Scene getCurrentScene() {
        return mScenePolicy.getCurrentScene();
    }

    public boolean isPowerAbnormal(Scene cur) {
        if (cur == null) {
            return false;
        }

        // mAvgCurrent converts this drop to a per-hour rate. A drop of 100 over 1,800,000 ms gives
        // 100 * 3600000 / 1800000 = 200.
        double actualPower = calcActualPower();
        double estimatedPower1 = calcEstimatedPower(cur);

        // capacity lost per hour elapsed (elapsed time is in ms)
        mAvgCurrent = actualPower * (3.6 * 1000 * 1000) / (SystemClock.elapsedRealtime() - mLastPowerLossTime);

        Log.d(TAG, "checkPower actualPower = " + actualPower +
                ", estimatedPower1 = " + estimatedPower1 +
                ", threshold = " + ConfigManager.getInstance(mContext).getThreshold() +
                ", mAvgCurrent = " + mAvgCurrent);

        // With an estimate of 150 and a threshold of 1.5, only drops above 225 count as abnormal.
        return actualPower > estimatedPower1 * ConfigManager.getInstance(mContext).getThreshold();
    }

    @Override
    public void startWorking() {
        Log.d(TAG, "start working!");

        mLastPowerCapacity = BSHelper.getCurrentBatteryCap();
        mLastPowerLossTime = SystemClock.elapsedRealtime();
        mScenePolicy.startWorking();
    }

    @Override
    public void stopWorking() {
        Log.d(TAG, "stop working!");

        // Marks the window as closed. startWorking sets fresh values.
        mLastPowerCapacity = -1;
        mLastPowerLossTime = -1;

        mScenePolicy.stopWorking();
    }
}
