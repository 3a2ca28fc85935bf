/*
 * Keeps one process-wide table of monitors keyed by mPackageName, which BaseMonitor's constructor
 * fills; every access locks the instance, and adding a monitor under an existing name replaces the
 * earlier one.
 */
package com.miui.powerkeeper.siming.shaosi;

import android.util.ArrayMap;

/**
 * The SmartPower monitors that are running, by package name.
 */
public class SiManager {
    private static final SiManager sInstance = new SiManager();
    private final ArrayMap<String, BaseMonitor> mMonitors = new ArrayMap<>();

    public static SiManager getInstance() {
        return sInstance;
    }

    public synchronized void addMonitor(BaseMonitor monitor) {
        mMonitors.put(monitor.mPackageName, monitor);
    }

    public synchronized void removeMonitor(String name) {
        mMonitors.remove(name);
    }

    public synchronized BaseMonitor getMonitor(String name) {
        return mMonitors.get(name);
    }
}
