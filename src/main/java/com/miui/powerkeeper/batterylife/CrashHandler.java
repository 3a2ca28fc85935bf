/*
 * Puts a crash hook ahead of the previous default uncaught-exception handler: init saves that
 * handler and installs this one process-wide. On a crash, the policy given through setPolicy
 * records and saves its battery data, and then the exception goes on to the saved handler.
 */
package com.miui.powerkeeper.batterylife;

import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "BL-CrashHandler";
    private Thread.UncaughtExceptionHandler mDefaultUncaughtHandler;
    private static CrashHandler gInstance;
    private BatteryLifePolicy mPolicy;

    public static CrashHandler getInstance() {
        synchronized (CrashHandler.class) {
            if (gInstance == null) {
                gInstance = new CrashHandler();
            }
        }
        return gInstance;
    }

    public void init() {
        mDefaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void setPolicy(BatteryLifePolicy policy) {
        mPolicy = policy;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.d(TAG, " uncaughtException.");
        // No battery data is saved until setPolicy has been called.
        if (mPolicy != null) {
            mPolicy.handleException();
        }
        if (mDefaultUncaughtHandler != null) {
            mDefaultUncaughtHandler.uncaughtException(t, e);
        }
    }
}
