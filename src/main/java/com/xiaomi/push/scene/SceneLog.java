/*
 * Adds the scene tag to messages for MyLog; i and w always log, and DEBUG, read once at class
 * load, is left for callers to check.
 */
package com.xiaomi.push.scene;

import android.util.Log;

import com.xiaomi.channel.commonutils.logger.MyLog;

class SceneLog {

    private static final String TAG = "SceneTag";
    static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    static void i(String msg) {
        MyLog.i(MyLog.wrapTagMsg(TAG, msg));
    }

    static void w(String msg) {
        MyLog.w(MyLog.wrapTagMsg(TAG, msg));
    }
}
