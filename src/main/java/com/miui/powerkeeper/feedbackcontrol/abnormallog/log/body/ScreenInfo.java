/*
 * Gathers the display refresh rate, brightness and, on two device codenames, resolution. Each
 * collect call appends them to the shared cache as one bracketed record. The call does nothing
 * while the shared space says collection should not continue.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;
import android.os.Build;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;

public class ScreenInfo extends LogCollector {

    private final String TAG = "ScreenInfoCollector";
    private final String TABLE = "Screen Info:";

    public ScreenInfo(Context context) {
        super(context);

        mLog.d(TAG, "create");
    }

    @Override
    public void collect() {

        if (!mPublicSpace.isContinueCollect()) return;

        mLog.d(TAG, "collect");

        final int refreshRate = ThermalInfoUtils.getRefreshRate(mContext);
        final int screenBrightness = ThermalInfoUtils.getScreenBrightness(mContext);
        // Resolution is read only when Build.DEVICE matches star or venus, ignoring case; any
        // other device records the literal default.
        final String resolution = Build.DEVICE.equalsIgnoreCase("star")
                || Build.DEVICE.equalsIgnoreCase("venus")
                ? ThermalInfoUtils.getResolution(mContext)
                : "default";

        mCache.append(
                TABLE
                        + "[Refresh Rate:" + refreshRate
                        + " Screen Brightness:" + screenBrightness
                        + " Screen Resolution:" + resolution + "] ");
    }

    @Override
    public void logout() {
        mLog.d(TAG, "logout");
    }
}
