package com.miui.powerkeeper;

import android.app.ApplicationPackageManager;
import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's package manager plus the package-monitor registration of Android 14 and later,
 * which PackageMonitor.register calls and Robolectric lacks. It keeps the registered callbacks.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageMonitorPackageManager extends ShadowApplicationPackageManager {
    public static final List<IRemoteCallback> sPackageMonitorCallbacks = new ArrayList<>();

    @Implementation(minSdk = 34)
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
        synchronized (sPackageMonitorCallbacks) {
            sPackageMonitorCallbacks.add(callback);
        }
    }

    @Implementation(minSdk = 34)
    protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {
        synchronized (sPackageMonitorCallbacks) {
            sPackageMonitorCallbacks.remove(callback);
        }
    }
}
