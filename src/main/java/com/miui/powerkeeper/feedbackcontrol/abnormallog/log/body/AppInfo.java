/*
 * Appends one App Info section to the shared cache for each sample, with the foreground app's
 * name, version, refresh rate and volume. It skips the sample when the shared continue-collect
 * flag is off.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;

public class AppInfo extends LogCollector {
    private final String TAG = "AppInfoCollector";
    private final String TABLE = "App Info:";

    public AppInfo(Context context) {
        super(context);
        mLog.d(TAG,"create");
    }

    @Override
    public void collect() {
        // The flag is set by CpuInfo during the same sample.
        if(!mPublicSpace.isContinueCollect()) {
            return;
        }
        mLog.d(TAG,"collect");
        String appName = mPublicSpace.getCurrentForeground();
        String appVersion = ThermalInfoUtils.getAppVersionName(appName, mContext);
        int fps = ThermalInfoUtils.getRefreshRate(mContext);
        int volume = ThermalInfoUtils.getVolumeForApp(mContext);
        mCache.append(TABLE + "[" + "App Name:" + appName +
                " App version:" + appVersion +
                " App fps:" + fps +
                " App volume:" + volume + "]");
    }

    @Override
    public void logout() {
        mLog.d(TAG,"logout");
    }
}
