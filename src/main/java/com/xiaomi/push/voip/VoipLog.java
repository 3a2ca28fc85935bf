/*
 * Tags voip messages with "VoipTag" through MyLog. d writes at info level and only when the tag is
 * loggable at DEBUG, which is checked once at class load; w and e always log.
 */
package com.xiaomi.push.voip;

import android.util.Log;

import com.xiaomi.channel.commonutils.logger.MyLog;

class VoipLog {

    private static final String TAG = "VoipTag";
    private final static boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    private static String wrapperMsg(String msg) {
        return MyLog.wrapTagMsg(TAG, msg);
    }

    public static void d(String msg) {
        if (DEBUG) {
            MyLog.i(wrapperMsg(msg));
        }
    }

    public static void e(String msg, Throwable throwable) {
        MyLog.e(wrapperMsg(msg), throwable);
    }

    public static void w(String msg) {
        MyLog.w(wrapperMsg(msg));
    }
}
