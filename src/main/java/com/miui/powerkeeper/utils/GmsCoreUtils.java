package com.miui.powerkeeper.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Google Play services (GMS core) on builds that ship it without other Google apps.
 */
public class GmsCoreUtils {
    private static final String TAG = "GmsCoreUtils";
    public static final String GMS_CORE_PACKAGE = "com.google.android.gms";
    /** Google apps that need GMS core: Play Store and the Google services framework. */
    private static final String[] GOOGLE_APPS = {"com.android.vending", "com.google.android.gsf"};

    private GmsCoreUtils() {
    }

    public static boolean isInstalledGoogleApps(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : GOOGLE_APPS) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    public static void setGmsCoreState(Context context, int state) {
        try {
            context.getPackageManager().setApplicationEnabledSetting(GMS_CORE_PACKAGE, state, 0);
            Log.d(TAG, "setGmsCoreState " + state);
        } catch (RuntimeException e) {
            Log.e(TAG, "setGmsCoreState " + state, e);
        }
    }
}
