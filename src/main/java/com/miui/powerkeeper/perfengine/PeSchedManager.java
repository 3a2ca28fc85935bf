/*
 * Holds one eagerly built PeSchedManager plus three controllers kept in statics, which are created
 * by the first getInstance(Context) call and reused afterwards. Activity, screen and query calls
 * are forwarded to PeGameController. When it does not exist yet, events are skipped and queries
 * return false, -1 or "". The dump methods and perfThermalBreakAcquire use their controllers
 * without that check, so getInstance(Context) must run first.
 */
package com.miui.powerkeeper.perfengine;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class PeSchedManager {
    public static final String TAG = "PeSchedManager";
    private static PeSchedManager sSchedManager = new PeSchedManager();

    private static PeGameController sGameController = null;
    private static PeSchedController sSchedController = null;
    private static PeThermalController sThermalController = null;

    public static final String TC_TRACKER_SCHED = "whetstone_caton1";

    /**
     * Private, so sSchedManager is the only instance.
     */
    private PeSchedManager() {
    }

    public void dumpTCSched(FileDescriptor fd, final PrintWriter writer, String[] args) {
        sSchedController.dump(fd, writer, args);
    }

    public void dumpXMSched(FileDescriptor fd, final PrintWriter writer, String[] args) {
        sGameController.dump(fd, writer, args);
    }

    /**
     * Dumps only the game controller; the sched controller's state is printed by dumpTCSched.
     */
    public void dump(FileDescriptor fd, final PrintWriter writer, String[] args) {
        dumpXMSched(fd, writer, args);
    }

    /**
     * Each controller is created only while its static is still null, so later calls return the
     * same objects and ignore the context passed.
     */
    public static PeSchedManager getInstance(Context context) {
        if (sGameController == null) {
            sGameController = new PeGameController(context);
        }

        if (sSchedController == null) {
            sSchedController = new PeSchedController(context);
        }
        if (sThermalController == null) {
            sThermalController = new PeThermalController(context);
        }
        return sSchedManager;
    }

    /**
     * Returns the manager without creating any controller.
     */
    public static PeSchedManager getInstance() {
        return sSchedManager;
    }

    public void onAMRestartActivity(ComponentName componentName, int pid, int uid) {
        // componentName must be non-null. An empty package name drops the event before it reaches
        // the controller.
        if (TextUtils.isEmpty(componentName.getPackageName())) return;
        if (sGameController != null) sGameController.onAMRestartActivity(componentName);
    }

    public void onAMResumeActivity(ComponentName componentName, int pid, int uid) {
        if (TextUtils.isEmpty(componentName.getPackageName())) return;
        if (sGameController != null) sGameController.onAMResumeActivity(componentName);
    }

    public void onAMCreateActivity(ComponentName componentName) {
        if (TextUtils.isEmpty(componentName.getPackageName())) return;
        if (sGameController != null) sGameController.onAMCreateActivity(componentName);
    }

    public void onScreenToggle(int screen) {
        if (sGameController != null)
            sGameController.onScreenToggle(screen);
    }

    public boolean isAdvanceScehdEnabled() {
        if (sGameController != null)
            return sGameController.isAdvanceSchedEnabled();
        return false;
    }

    public boolean isPowerModePerformance() {
        if (sGameController != null)
            return sGameController.isPowerModePerformance();
        return false;
    }

    public boolean isPerfEngineBoost(String pkg) {
        if (sGameController != null)
            return sGameController.isPerfEngineBoost(pkg);
        return false;
    }

    /**
     * Returns -1 for a null or empty package, or when no game controller exists; otherwise it
     * returns the controller's value.
     */
    public int getBenchmarkFPS(String pkg) {
        if (!TextUtils.isEmpty(pkg) &&
                sGameController != null) {
           return sGameController.getBenchMarkFPS(pkg);
        }
        return -1;
    }

    public String getFGPkg() {
        if (sGameController != null) {
            return sGameController.getFGPkg();
        }
        return "";
    }

    public void perfThermalBreakAcquire(int param) {
        sThermalController.perfThermalBreakAcquire(param);
    }
}
