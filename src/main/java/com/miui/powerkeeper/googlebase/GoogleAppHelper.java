package com.miui.powerkeeper.googlebase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Decides, for the brand whetstone asks about, whether the Google base app has to be preinstalled:
 * the device is of that brand and the app is not installed yet.
 */
public class GoogleAppHelper {
    private static final String TAG = "PowerKeeper.GoogleAppHelper";
    private static final String GOOGLE_BASE_APP_NAME = "GmsCore";
    private static final String GOOGLE_BASE_PACKAGE_NAME = "com.google.android.gms";

    private final Context mContext;
    private final String mBrand;

    public GoogleAppHelper(Context context, String brand) {
        mContext = context;
        mBrand = brand;
    }

    public boolean checkPreInstallNeeded() {
        if (mBrand == null || !mBrand.equalsIgnoreCase(Build.BRAND)) {
            Log.d(TAG, "brand " + mBrand + " is not this device's brand " + Build.BRAND);
            return false;
        }
        try {
            mContext.getPackageManager().getPackageInfo(GOOGLE_BASE_PACKAGE_NAME, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, GOOGLE_BASE_PACKAGE_NAME + " is not installed, preinstall needed");
            return true;
        }
    }

    public String getAppName() {
        return GOOGLE_BASE_APP_NAME;
    }

    public String getPackageName() {
        return GOOGLE_BASE_PACKAGE_NAME;
    }
}
