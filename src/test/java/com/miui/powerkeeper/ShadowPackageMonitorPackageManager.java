package com.miui.powerkeeper;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's package manager plus the package-monitor registration of Android 14 and later,
 * which PackageMonitor.register calls and Robolectric lacks. It keeps the registered callbacks, and
 * sendPackageEvent hands them a package broadcast as the system's package manager does.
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

    @Resetter
    public static void reset() {
        synchronized (sPackageMonitorCallbacks) {
            sPackageMonitorCallbacks.clear();
        }
    }

    /** Delivers a package intent (ACTION_PACKAGE_ADDED and the like) to every package monitor. */
    public static void sendPackageEvent(Intent intent) throws RemoteException {
        Bundle result = new Bundle();
        result.putParcelable(PackageManager.EXTRA_PACKAGE_MONITOR_CALLBACK_RESULT, intent);
        List<IRemoteCallback> callbacks;
        synchronized (sPackageMonitorCallbacks) {
            callbacks = new ArrayList<>(sPackageMonitorCallbacks);
        }
        for (IRemoteCallback callback : callbacks) {
            callback.sendResult(result);
        }
    }
}
