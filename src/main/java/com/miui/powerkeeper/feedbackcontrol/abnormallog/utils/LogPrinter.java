/*
 * Shared wrapper over android.util.Log: debug messages print only while the debug flag is on,
 * while error messages always print.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.utils;

import android.util.Log;

public class LogPrinter {
    private static LogPrinter sLogPrinter = null;
    /**
     * Starts true, so debug output prints until setDebug(false) is called.
     */
    private boolean mIsDebug = true;

    public static LogPrinter getLogPrinter() {
        if (sLogPrinter == null) {
            sLogPrinter = new LogPrinter();
        }
        return sLogPrinter;
    }

    public void d(String tag, String msg) {
        if (mIsDebug) {
            Log.d(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }
}
