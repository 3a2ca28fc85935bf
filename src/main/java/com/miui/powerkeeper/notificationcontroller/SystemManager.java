/*
 * Snapshots whether mobile data and Wi-Fi are enabled and switches them. Mobile data is reached
 * through reflected TelephonyManager methods on API 21 and newer, or ConnectivityManager before
 * that, and Wi-Fi through WifiManager. Setters compare against cached current flags, call the
 * system only on a change and move the cache only on success. setToInitialNetworkState writes the
 * snapshot back, mobile data first. A content observer on the mobile data setting is registered at
 * construction and removed by clearResource, and construction needs the system services that
 * onBootCompleted fetches.
 */
package com.miui.powerkeeper.notificationcontroller;

import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.miui.powerkeeper.ContextHelper;

import java.lang.reflect.Method;

import miui.util.ReflectionUtils;

class SystemManager {

    final FirstNotificationController controller;

    private ContentObserver mMobileContentObserver;

    /**
     * Resolved in init. On API 21 and newer only the TelephonyManager trio is looked up, otherwise
     * only the ConnectivityManager pair, so the other methods stay null.
     */
    private Method isModileDataEnabled;
    private Method setMobileDataEnabled;
    private Method enableDataConnectivity;
    private Method disableDataConnectivity;

    private boolean initIsMobileEnabled;
    private boolean initIsWifiEnabled;

    /**
     * Cached values that the setters compare against; they change only when a system call reports
     * success, never from a fresh query.
     */
    private boolean currentIsMobileEnabled;
    private boolean currentIsWifiEnabled;

    /**
     * If any lookup or invoke throws, the error is logged, initIsMobileEnabled stays false, and
     * any methods found before the failure stay set.
     */
    private void init() {

        try {
            initIsMobileEnabled = false;

            if (Build.VERSION.SDK_INT >= 21) {
                isModileDataEnabled = ReflectionUtils.findMethodBestMatch(
                        TelephonyManager.class, "isDataConnectivityPossible");
                enableDataConnectivity = ReflectionUtils.findMethodBestMatch(
                        TelephonyManager.class, "enableDataConnectivity");
                disableDataConnectivity = ReflectionUtils.findMethodBestMatch(
                        TelephonyManager.class, "disableDataConnectivity");
                // The Boolean result is unboxed, so a null return throws and is caught like any
                // other failure.
                initIsMobileEnabled = (Boolean) isModileDataEnabled
                        .invoke(controller.mTelephonyManager);
            } else {
                isModileDataEnabled = ReflectionUtils.findMethodBestMatch(
                        ConnectivityManager.class, "getMobileDataEnabled");
                setMobileDataEnabled = ReflectionUtils.findMethodBestMatch(
                        ConnectivityManager.class, "setMobileDataEnabled",
                        boolean.class);
                initIsMobileEnabled = (Boolean) isModileDataEnabled
                        .invoke(controller.mConnectivityManager);
            }

        } catch (NoSuchMethodException e) {
            Log.e(FirstNotificationController.TAG, "init", e);
        } catch (Exception e) {
            Log.e(FirstNotificationController.TAG, "init", e);
        }

        currentIsMobileEnabled = initIsMobileEnabled;

        // Wi-Fi state is read outside the try, so an exception here reaches the constructor's
        // caller.
        initIsWifiEnabled = currentIsWifiEnabled = controller.mWifiManager
                .isWifiEnabled();

        // The observer gets the controller's handler, so its callbacks run on the handler thread;
        // clearResource must unregister it.
        mMobileContentObserver = new MobileDataObserver(this,
                controller.mHandler);

        ContextHelper
                .getContentResolverForUser(controller.mContext, UserHandle.OWNER)
                .registerContentObserver(
                        Settings.Secure
                                .getUriFor(Settings.Global.MOBILE_DATA), true,
                        mMobileContentObserver);
    }

    public SystemManager(FirstNotificationController controller) {
        this.controller = controller;
        init();
    }

    public void clearResource() {

        // The null check makes a second call a no-op.
        if (mMobileContentObserver != null) {
            ContextHelper
                    .getContentResolverForUser(controller.mContext, UserHandle.OWNER)
                    .unregisterContentObserver(mMobileContentObserver);

            mMobileContentObserver = null;
        }

    }

    public boolean isMobileEnabled() {
        return currentIsMobileEnabled;
    }

    public boolean setMobileEnabled(boolean enabled) {

        boolean result = true;

        // When the cache already holds the requested value, no system call is made and true is
        // returned.
        if (currentIsMobileEnabled != enabled) {

            if (FirstNotificationController.DEBUG)
                Log.d(FirstNotificationController.TAG, "setMobileEnabled: System to " + enabled);

            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    // A missing method is raised as NoSuchMethodException so the shared catch
                    // turns it into a false result.
                    if (enableDataConnectivity != null
                            && disableDataConnectivity != null) {
                        if (enabled) {
                            // Example on API 21 and newer: with the cache true, enabled false
                            // calls disableDataConnectivity; if it returns true the cache becomes
                            // false, and if it returns false the cache stays true and the failure
                            // is logged.
                            result = (boolean) enableDataConnectivity
                                    .invoke(controller.mTelephonyManager);
                        } else {
                            result = (boolean) disableDataConnectivity
                                    .invoke(controller.mTelephonyManager);
                        }
                    } else {
                        throw new NoSuchMethodException(
                                "disble/enable data connection methold not found");
                    }
                } else {
                    if (setMobileDataEnabled != null) {
                        result = (boolean) setMobileDataEnabled.invoke(
                                controller.mConnectivityManager, enabled);
                    } else {
                        throw new NoSuchMethodException(
                                "setMobileDataEnabled methold not found");
                    }
                }
            } catch (Exception e) {
                Log.e(FirstNotificationController.TAG, "setMobileEnabled", e);
                result = false;
            }

            if (result)
                currentIsMobileEnabled = enabled;
            else
                Log.e(FirstNotificationController.TAG, "setMobileEnabled failed: System");

        }

        return result;
    }

    public boolean isWifiEnabled() {
        return currentIsWifiEnabled;
    }

    public boolean setWifiEnabled(boolean enabled) {

        boolean result = true;

        // Same cache rule as for mobile data: WifiManager is called only on a change, and the
        // cache follows only a true result.
        if (currentIsWifiEnabled != enabled) {
            result = controller.mWifiManager.setWifiEnabled(enabled);
            if (result) {
                currentIsWifiEnabled = enabled;
                if (FirstNotificationController.DEBUG)
                    Log.d(FirstNotificationController.TAG, "setWifiEnabled: System to " + enabled);
            } else
                Log.e(FirstNotificationController.TAG, "setWifiEnabled failed: System");
        }

        return result;
    }

    public boolean setNetworkEnabled(boolean enabled) {

        boolean result = true;

        // Mobile data goes first; if it fails, Wi-Fi is left untouched and false is returned.
        result = setMobileEnabled(enabled);

        if (result)
            result = setWifiEnabled(enabled);

        return result;
    }

    public boolean setToInitialNetworkState() {

        boolean result = true;

        // Restores the construction-time snapshot in the same order, and with the same
        // short-circuit, as setNetworkEnabled.
        result = setMobileEnabled(initIsMobileEnabled);

        if (result)
            result = setWifiEnabled(initIsWifiEnabled);

        return result;
    }
}
