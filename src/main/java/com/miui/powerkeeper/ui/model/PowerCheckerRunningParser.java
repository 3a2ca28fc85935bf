/*
 * Builds a map from package name to PowerCheckerType for third-party apps that AndroidUtils
 * reports as currently running GPS, wake-lock or Wi-Fi-scan app ops. parseRunningApps clears the
 * shared map and queries each op. Each PackageOps entry is passed through
 * putPowerCheckerRunningUnit, which keeps one TYPE_RUNNING entry per package and adds the op's
 * record type to it. The map returned is the instance field itself, so the next call clears and
 * refills the object an earlier caller still holds. getInstance creates the single instance on its
 * first call.
 */
package com.miui.powerkeeper.ui.model;

import android.app.AppOpsManager;
import android.app.AppOpsManager.PackageOps;
import android.content.Context;

import java.util.HashMap;
import java.util.List;

public class PowerCheckerRunningParser {
    @SuppressWarnings("unused")
    private static String TAG = PowerCheckerRunningParser.class.getSimpleName();

    private static PowerCheckerRunningParser sInstance;
    public static PowerCheckerRunningParser getInstance() {
        if (sInstance == null)
            sInstance = new PowerCheckerRunningParser();
        return sInstance;
    }

    /**
     * This single map is reused by every parseRunningApps call and is the object handed back to
     * callers.
     */
    HashMap mPkgPowerCheckerTypes = new HashMap();;
    public List getRunningGpsApps(Context context) {
        return AndroidUtils.getRunningInterestingOpsThirdPartyApps(context, new int[] {AppOpsManager.OP_GPS});
    }
    public List getRunningHoldWakelockApps(Context context) {
        return AndroidUtils.getRunningInterestingOpsThirdPartyApps(context, new int[] { AppOpsManager.OP_WAKE_LOCK});
    }
    public List getRunningWifiScanApps(Context context) {
        return AndroidUtils.getRunningInterestingOpsThirdPartyApps(context, new int[] { AppOpsManager.OP_WIFI_SCAN});
    }

    public HashMap parseRunningApps(Context context) {
        // Cleared first so that packages from a previous call do not carry over.
        mPkgPowerCheckerTypes.clear();
        List gpsPkgs = getRunningGpsApps(context);
        List wakelockPkgs = getRunningHoldWakelockApps(context);
        List wifiScanApps = getRunningWifiScanApps(context);
        // The loops run in the order GPS, wake lock, Wi-Fi scan. A package seen in all three
        // therefore gets recordTypes [3, 1, 2], and that is the order in which getTranslateType
        // lists them.
        for (PackageOps ops:(List<PackageOps>)gpsPkgs) {

            PowerCheckerUnit.PowerCheckerRunningUnit unit = new PowerCheckerUnit.PowerCheckerRunningUnit();
            unit.pkg = ops.getPackageName();
            unit.uid = ops.getUid();
            unit.type = PowerCheckerType.TYPE_BACKGROUND_GPS;
            putPowerCheckerRunningUnit(unit);
        }
        for (PackageOps ops:(List<PackageOps>)wakelockPkgs) {
            PowerCheckerUnit.PowerCheckerRunningUnit unit = new PowerCheckerUnit.PowerCheckerRunningUnit();
            unit.pkg = ops.getPackageName();
            unit.uid = ops.getUid();
            unit.type = PowerCheckerType.TYPE_PARTIAL_WAKELOCK;
            putPowerCheckerRunningUnit(unit);
        }
        for (PackageOps ops:(List<PackageOps>)wifiScanApps) {
            PowerCheckerUnit.PowerCheckerRunningUnit unit = new PowerCheckerUnit.PowerCheckerRunningUnit();
            unit.pkg = ops.getPackageName();
            unit.uid = ops.getUid();
            unit.type = PowerCheckerType.TYPE_WIFI_SCAN;
            putPowerCheckerRunningUnit(unit);
        }

        return mPkgPowerCheckerTypes;
    }

    /**
     * Entries are keyed by package name only, so the uid is not used to separate them. A type
     * repeated for the same package stays single in recordTypes but is appended again to
     * allRecordTypes.
     */
    private void putPowerCheckerRunningUnit(PowerCheckerUnit.PowerCheckerRunningUnit u) {
        PowerCheckerType type;
        if (mPkgPowerCheckerTypes.containsKey(u.pkg)) {
            type = (PowerCheckerType) mPkgPowerCheckerTypes.get(u.pkg);
        } else {
            type = new PowerCheckerType();
            type.setTimeType(PowerCheckerType.TYPE_RUNNING);
            type.setPackageName(u.pkg);
            mPkgPowerCheckerTypes.put(u.pkg, type);
        }
        type.addRecordType(u.type);
    }
}
