package com.miui.powerkeeper.utils;

import android.util.LocalLog;

/**
 * android.util.Log plus sd(): a line that goes to logcat and, when given, to a LocalLog that the
 * caller prints in its dump.
 */
public final class Log {
    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }

    public static void sd(String tag, String msg) {
        sd(tag, msg, null);
    }

    public static void sd(String tag, String msg, LocalLog localLog) {
        android.util.Log.d(tag, msg);
        if (localLog != null) {
            localLog.log(tag + ": " + msg);
        }
    }
}
