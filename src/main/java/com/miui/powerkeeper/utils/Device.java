package com.miui.powerkeeper.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * What the cloud requests say about this phone: the device type in their URLs, model, Android
 * version, operator codes, IMEI and the UTC time that salts the request token.
 */
public class Device {
    private static final String TAG = "Device";
    private static volatile Device sInstance;

    private Device() {
    }

    public static Device getInstance() {
        if (sInstance == null) {
            synchronized (Device.class) {
                if (sInstance == null) {
                    sInstance = new Device();
                }
            }
        }
        return sInstance;
    }

    /** The device name the cloud keys its per-device files by. */
    public String getType(Context context) {
        return Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getModelNew() {
        return Build.DEVICE;
    }

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getOperatorNumeric() {
        String numeric = SystemProperties.get("gsm.operator.numeric", "");
        int comma = numeric.indexOf(',');
        return comma >= 0 ? numeric.substring(0, comma) : numeric;
    }

    public static String getMCC() {
        String numeric = getOperatorNumeric();
        return numeric.length() >= 3 ? numeric.substring(0, 3) : "";
    }

    public static String getMNC() {
        String numeric = getOperatorNumeric();
        return numeric.length() > 3 ? numeric.substring(3) : "";
    }

    /** The IMEI, or "" when there is none or it may not be read. */
    public static String getIMEI() {
        try {
            Context context = ActivityThread.currentApplication();
            TelephonyManager tm = context == null ? null : context.getSystemService(TelephonyManager.class);
            String imei = tm == null ? null : tm.getImei();
            return TextUtils.isEmpty(imei) ? "" : imei;
        } catch (RuntimeException e) {
            Log.w(TAG, "getIMEI: " + e.getMessage());
            return "";
        }
    }

    /** Seconds since the epoch (UTC). */
    public static String getUTCTimeStr() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
