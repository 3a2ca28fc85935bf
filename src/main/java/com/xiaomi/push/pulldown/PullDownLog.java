/*
 * Adds the pull-down tag to messages and sends them to MyLog. d writes at info level only when the
 * tag is loggable at DEBUG, which is checked once at class load. DEBUG is visible in the package,
 * so callers can test it before building costly messages.
 */
package com.xiaomi.push.pulldown;

import android.util.Log;

import com.xiaomi.channel.commonutils.logger.MyLog;

class PullDownLog {

    private static final String TAG = "PullDownTag";
    static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    private static String wrapperMsg(String msg) {
        return MyLog.wrapTagMsg(TAG, msg);
    }

    static void d(String msg) {
        if (DEBUG) {
            MyLog.i(wrapperMsg(msg));
        }
    }

    static void i(String msg) {
        MyLog.i(wrapperMsg(msg));
    }

    static void w(String msg) {
        MyLog.w(wrapperMsg(msg));
    }

    static void e(String msg) {
        MyLog.e(wrapperMsg(msg));
    }
}
