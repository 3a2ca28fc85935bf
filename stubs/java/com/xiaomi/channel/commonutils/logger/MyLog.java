// Stand-in for the push client SDK's com.xiaomi.channel.commonutils.logger.MyLog.
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

/**
 * The SDK's log: each line goes to the LoggerInterface an app set (Logger.setLogger), or to
 * logcat under the SDK's tag when none is set.
 */
public class MyLog {
    private static final String TAG = "XMPush";
    private static LoggerInterface sLogger;

    public static synchronized void setLogger(LoggerInterface logger) {
        sLogger = logger;
    }

    private static synchronized LoggerInterface logger() {
        return sLogger;
    }

    public static String wrapTagMsg(String tag, String msg) {
        return "[" + tag + "] " + msg;
    }

    public static void i(String msg) {
        LoggerInterface logger = logger();
        if (logger != null) {
            logger.log(msg);
        } else {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        LoggerInterface logger = logger();
        if (logger != null) {
            logger.log(msg);
        } else {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        LoggerInterface logger = logger();
        if (logger != null) {
            logger.log(msg);
        } else {
            Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Throwable t) {
        LoggerInterface logger = logger();
        if (logger != null) {
            logger.log(msg, t);
        } else {
            Log.e(TAG, msg, t);
        }
    }

    public static void e(Throwable t) {
        e(String.valueOf(t), t);
    }
}
