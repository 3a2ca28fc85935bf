/*
 * Prefixes every message with "HeadsUpTag" and forwards it to MyLog. Debug messages are written at
 * info level only when debug logging is enabled for the tag.
 */
package com.xiaomi.push.headsup;

import android.util.Log;

import com.xiaomi.channel.commonutils.logger.MyLog;

class HeadsUpLog {

    private static final String TAG = "HeadsUpTag";
    /**
     * Evaluated once when the class loads, so changing the log property afterwards has no effect
     * for this process.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    public static void d(String msg) {
        if (DEBUG)
            MyLog.i(wrapperMsg(msg));
    }

    public static void e(String text, Throwable t) {
        MyLog.e(wrapperMsg(text), t);
    }

    public static void w(String msg) {
        MyLog.w(wrapperMsg(msg));
    }

    private static String wrapperMsg(String msg) {
        return TAG + " " + msg;
    }

}
