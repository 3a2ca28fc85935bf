/*
 * Process-wide facade that, on first creation with a Context, obtains the cloud, controller and
 * scheduling singletons in that order. It then routes dump output and the foreground package query
 * to the scheduling manager, and foreground listener registration to the controller. The
 * no-argument getInstance only returns what the Context overload created, so it yields null until
 * that overload has run once.
 */
package com.miui.powerkeeper.perfengine;

import android.content.Context;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class PerfEngineManager {
    private static PerfEngineManager sPerfEngineManager;
    private PerfEngineController mPerfEngineController = null;
    private PeSchedManager mPeSchedManager = null;
    private PeCloudManager mPeCloudManager = null;

    private PerfEngineManager(Context context) {
        mPeCloudManager = PeCloudManager.getInstance(context);
        mPerfEngineController = PerfEngineController.getInstance(context);
        mPeSchedManager = PeSchedManager.getInstance(context);
    }

    public static PerfEngineManager getInstance() {
        return sPerfEngineManager;
    }

    public static PerfEngineManager getInstance(Context context) {
        if (null == sPerfEngineManager) {
            synchronized (PerfEngineManager.class) {
                if (null == sPerfEngineManager) {
                    sPerfEngineManager = new PerfEngineManager(context);
                }
            }
        }
        return sPerfEngineManager;
    }


    /**
     * Dump output comes from the scheduling manager alone.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        mPeSchedManager.dump(fd, writer, args);
    }

    /**
     * Returns an empty string rather than null when no scheduling manager is set; otherwise
     * whatever the scheduling manager returns is passed through unchanged.
     */
    public String getFGPkg() {
        if (null != mPeSchedManager) {
            return mPeSchedManager.getFGPkg();
        }
        return "";
    }

    public PeCloudManager getPeCloudManager() {
        return mPeCloudManager;
    }

    public PeSchedManager getPeSchedManager() {
        return mPeSchedManager;
    }

    public void registerForegroundInfoListener(IPeForegroundListener pePerformance) {
        mPerfEngineController.registerForegroundInfoListener(pePerformance);
    }

    public void unregisterForegroundInfoListener(IPeForegroundListener pePerformance) {
        mPerfEngineController.unregisterForegroundInfoListener(pePerformance);
    }

}
