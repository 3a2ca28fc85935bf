/*
 * Appends one Battery Info section per sample with capacity, plug type, current and voltage. Each
 * section ends with a space separator, and nothing is written when the shared continue-collect
 * flag is off.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.utils.Utils;

public class BatteryInfo extends LogCollector {
    private final String TAG = "BatteryInfoCollector";
    private final String TABLE = "Battery Info:";

    public BatteryInfo(Context context) {
        super(context);
        mLog.d(TAG,"create");
    }

    @Override
    public void collect() {
        if(!mPublicSpace.isContinueCollect()) {
            return;
        }
        mLog.d(TAG,"collect");
        long currentCapacity = ThermalInfoUtils.getCurrentCapacity();
        int plugType = ThermalInfoUtils.getPlugType(mContext);
        int batteryCurrent = ThermalInfoUtils.getBatteryCurrentNow(mContext);
        int batteryVoltage = Utils.getBatteryVoltage(mContext);
        mCache.append(TABLE + "[" + "Battery Capacity:" + currentCapacity +
                " Plug Type:" + plugType +
                " Battery Current:" + batteryCurrent +
                " Battery Voltage:" + batteryVoltage + "]" + " ");
    }

    @Override
    public void logout() {
        mLog.d(TAG,"logout");
    }
}
