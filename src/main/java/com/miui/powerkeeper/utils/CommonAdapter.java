/*
 * Thin static wrappers over system services for power management: device-idle whitelist edits, app
 * inactivity checks, touch mode, navigation bar presence, mobile data, hotspot clients and GPS.
 * Some calls let RemoteException reach the caller; others catch it and log it or return a default.
 */
package com.miui.powerkeeper.utils;

import android.app.usage.IUsageStatsManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.MiuiWifiManager;
import android.os.IDeviceIdleController;
import android.os.RemoteException;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.IDockedStackListener;
import android.view.IWindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.util.ITouchFeature;

public class CommonAdapter {

    private static final String TAG = "PowerKeeper.CommonAdapter";

    public static final String UNKNOWN_SSID = "<unknown ssid>";

    private CommonAdapter() {
    }

    /**
     * Passes the whole array as one list in a single call; a RemoteException propagates to the
     * caller.
     */
    public static void addPowerSaveWhitelistApps(IDeviceIdleController controller,
            String[] packageNames)
            throws RemoteException {
        controller.addPowerSaveWhitelistApps(Arrays.asList(packageNames));
    }

    public static void removePowerSaveWhitelistApps(IDeviceIdleController controller,
            String[] packageNames) {
        // The service removes one package per call.
        for (String packageName : packageNames) {
            // A failure on one package is logged and the loop goes on with the rest.
            try {
                controller.removePowerSaveWhitelistApp(packageName);
            } catch (RemoteException e) {
                Log.e(TAG, "removePowerSaveWhitelistApp " + packageName, e);
            }
        }
    }

    public static boolean isAppInactive(IUsageStatsManager manager,
            String packageName, int userId, String callingPackage) throws RemoteException {
        return manager.isAppInactive(packageName, userId, callingPackage);
    }

    public static void setTouch(ITouchFeature feature, int mode) {
        // Only the mode varies; the first two arguments are fixed.
        feature.setTouchMode(0, 13, mode);
    }

    /**
     * Asks about the display this context is on; a binder failure is reported as no navigation
     * bar.
     */
    public static boolean hasNavigationBar(IWindowManager windowManager, Context context) {
        try {
            return windowManager.hasNavigationBar(context.getDisplayId());
        } catch (RemoteException e) {
            return false;
        }
    }

    public static boolean isDataEnabled(TelephonyManager telephonyManager) {
        return telephonyManager.isDataEnabled();
    }

    public static void setDataEnabled(TelephonyManager telephonyManager, boolean enable) {
        telephonyManager.setDataEnabled(enable);
    }

    /**
     * Returns true only when the Wi-Fi service reports no connected hotspot clients; any connected
     * client logs the count at error level and returns false.
     */
    public static boolean isWifiDevicesConnecting(Context context) {
        MiuiWifiManager manager = (MiuiWifiManager) context.getSystemService("MiuiWifiService");
        List mDevicesList = new ArrayList<>();
        mDevicesList = manager.getConnectedWifiClient();
        if (mDevicesList.size() > 0) {
            Log.e(TAG, "Have devices connecting wifi personal hotspot! num = "
                    + mDevicesList.size());
            return false;
        }
        return true;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks the GPS provider only, not location as a whole.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void setGpsEnabled(Context context, boolean enable) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Switches location as a whole on or off for the system user, not just the GPS provider.
        locationManager.setLocationEnabledForUser(enable, UserHandle.SYSTEM);
    }

    public static void registerDockedStackListener(IDockedStackListener listener) {
    }
}
