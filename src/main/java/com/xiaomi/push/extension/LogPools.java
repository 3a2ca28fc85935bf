/*
 * Groups per-feature loggers that add a fixed tag to each message before passing it to MyLog. A
 * feature's debug output is on only when its tag is loggable at DEBUG. That is checked once, when
 * the nested class loads, and the debug lines are then written at info level.
 */
package com.xiaomi.push.extension;

import android.util.Log;

import com.xiaomi.channel.commonutils.logger.MyLog;

/**
 * Tagged loggers of the plug-in's features.
 */
public class LogPools {

    public static class CrashLog {
        private static final String TAG = "CrashTag";
        /**
         * Read once per process, so a change to the tag's log level takes effect only after the
         * process restarts.
         */
        private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

        public static void d(String msg) {
            if (DEBUG) {
                MyLog.i(MyLog.wrapTagMsg(TAG, msg));
            }
        }

        public static void i(String msg) {
            MyLog.i(MyLog.wrapTagMsg(TAG, msg));
        }

        public static void w(String msg) {
            MyLog.w(MyLog.wrapTagMsg(TAG, msg));
        }

        public static void e(String msg, Throwable t) {
            MyLog.e(MyLog.wrapTagMsg(TAG, msg), t);
        }
    }

    public static class TtsLog {
        private static final String TAG = "TtsTag";
        private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

        public static void d(String msg) {
            if (DEBUG) {
                MyLog.i(MyLog.wrapTagMsg(TAG, msg));
            }
        }
    }
}
