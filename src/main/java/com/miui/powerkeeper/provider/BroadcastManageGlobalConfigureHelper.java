/*
 * Gets and sets the global broadcast-control switch and delay as two cloud name/value rows through
 * GlobalFeatureConfigureHelper. Values are stored as strings and parsed back on each read, so
 * every getter queries the provider again.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentValues;
import android.content.Context;

import java.util.Collections;

/**
 * The global broadcast-manage switch and delay from the broadcast_alarm cloud config, kept as
 * cloud rows of GlobalFeatureTable under the cloud's own names.
 */
public class BroadcastManageGlobalConfigureHelper {
    private static final String KEY_STATUS = "g_broadcast";
    private static final String KEY_DELAY = "g_delay";

    /**
     * parseBoolean is true only for "true" in any letter case, so a missing row or any other text
     * reads as off.
     */
    public static boolean getBroadcastStatus(Context context) {
        return Boolean.parseBoolean(
                GlobalFeatureConfigureHelper.queryGlobalConfigure(context).getString(KEY_STATUS));
    }

    public static void setBroadcastStatus(Context context, boolean status) {
        put(context, KEY_STATUS, Boolean.toString(status));
    }

    /**
     * A missing value and a non-numeric value both give BG_DELAY_DEFAULT; for example "30" gives
     * 30 and "abc" gives the default.
     */
    public static int getBroadcastDelay(Context context) {
        String value = GlobalFeatureConfigureHelper.queryGlobalConfigure(context).getString(KEY_DELAY);
        try {
            return value == null ? BroadcastManageCloudAppConfigure.BG_DELAY_DEFAULT : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return BroadcastManageCloudAppConfigure.BG_DELAY_DEFAULT;
        }
    }

    public static void setBroadcastDelay(Context context, int delay) {
        put(context, KEY_DELAY, Integer.toString(delay));
    }

    /**
     * Written as a cloud row with no userId, so it replaces the earlier row of that name and shows
     * in every user's bundle.
     */
    private static void put(Context context, String name, String value) {
        ContentValues values = new ContentValues();
        values.put(GlobalFeatureConfigure.Columns.NAME, name);
        values.put(GlobalFeatureConfigure.Columns.VALUE, value);
        GlobalFeatureConfigureHelper.setCloudFeatures(context, Collections.singletonList(values));
    }
}
