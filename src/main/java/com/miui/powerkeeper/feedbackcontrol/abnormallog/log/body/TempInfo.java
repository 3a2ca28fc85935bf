/*
 * Keeps the latest battery and Xo thermal temperatures, refreshed by a battery-changed listener
 * registered at construction. On collect it appends both values, plus a flag saying whether the Xo
 * reading reaches the threshold configured for the current foreground package.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.feedbackcontrol.ThermalManager;

import java.util.Map;

public class TempInfo extends LogCollector {

    private final String TAG = "TempInfoCollector";
    private final String TABLE = "Temp Info:";

    /**
     * Both values stay 0 until the first battery-changed callback arrives.
     */
    private int mBatteryTemp = 0;
    private int mXoThermalTemperature = 0;

    public TempInfo(Context context) {
        super(context);

        PowerKeeperInterface.BatteryChangedCallback callback = new PowerKeeperInterface.BatteryChangedCallback(null, mBatteryChangedListener);
        PowerKeeperManager.getInstance().registerBatteryChangedListener(callback);

        mLog.d(TAG, "create");
    }

    private boolean isAbnormal() {
        final Map<String, Integer> pkgThreshold = mPublicSpace.getPkgThreshold();
        final String currentForeground = mPublicSpace.getCurrentForeground();
        // containsKey guards the unboxing of get. The Xo value is scaled by 1000 before comparing,
        // so a reading of 45 against a threshold of 44000 gives true, and a package with no
        // threshold always gives false.
        return pkgThreshold.containsKey(currentForeground) &&
                mXoThermalTemperature * 1000 >= pkgThreshold.get(currentForeground);
    }

    @Override
    public void collect() {
        if (!mPublicSpace.isContinueCollect()) return;

        mLog.d(TAG, "collect");

        final boolean isAbnormal = isAbnormal();

        mCache.append(TABLE
                + "[Battery Temp:" + mBatteryTemp
                + " Xo Temp:" + mXoThermalTemperature
                + " Abnormal:" + isAbnormal + "]");
    }

    @Override
    public void logout() {
        mLog.d(TAG, "logout");
    }

    private PowerKeeperInterface.BatteryStatusListener mBatteryChangedListener =
            new PowerKeeperInterface.BatteryStatusListener() {
                @Override
                public void onBatteryChanged(int warningLevel, int plugType,
                                             int batteryStatus, int batteryTemp, int temperatureLevel,
                                             int voltage) {
                    mBatteryTemp = batteryTemp;
                    // The Xo reading is fetched here rather than in collect, so each record shows
                    // its value at the last battery event.
                    mXoThermalTemperature = ThermalManager.ThermalTempInfoHelper.getXoThermalTemp();
                }
            };
}
