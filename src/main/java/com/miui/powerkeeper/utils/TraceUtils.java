/*
 * Controls system tracing by broadcasting intents to the trace receiver in com.android.traceur.
 * Each method puts a command string in the ACTION extra and adds that command's parameters.
 * Broadcasts return nothing to the sender, so each method returns true once the intent is sent,
 * without knowing whether the command ran.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

public class TraceUtils {

    // String for log tag
    private static final String TAG = "PowerKeeper_TraceUtils";
    /**
     * Extra key that carries the command string in every broadcast.
     */
    private static final String INTENT_ACTION = "ACTION";
    /**
     * Used as the intent action; setPackage then restricts delivery to that one package.
     */
    private static final String TRACE_ACTION = "com.android.traceur.AppReceiver";
    private static final String TRACEUR_PACKAGE = "com.android.traceur";

    public static boolean traceDelete(Context context) {
        PowerLog.i(TAG, "traceDelete");
        Intent intent = new Intent(TRACE_ACTION);
        intent.setPackage(TRACEUR_PACKAGE);
        intent.putExtra(INTENT_ACTION, "traceutil_delete");
        // Same prefix string that traceDump sends as FILE_PREFIX.
        intent.putExtra("ACTION_DELETE_FILE", "MiPower-");
        context.sendBroadcast(intent);
        return true;
    }

    public static boolean traceStart(Context context) {
        PowerLog.i(TAG, "traceStart");
        Intent intent = new Intent(TRACE_ACTION);
        intent.setPackage(TRACEUR_PACKAGE);
        intent.putExtra(INTENT_ACTION, "traceutil_start");
        // Comma-separated trace categories, passed to the receiver unchanged.
        intent.putExtra("TAGS", "gfx,input,view,audio,hal,power,sched,freq,idle,binder_driver,binder_lock");
        intent.putExtra("SINGLE_CPU_BUFFER", 4096);
        // Both limits can be overridden by system properties; the defaults are 40 MB and 1440
        // minutes, i.e. 24 hours.
        intent.putExtra("MAX_FILE_SIZE_MB", SystemProperties.getInt("max.file.size.mb", 40));
        intent.putExtra("ATRACE_APPS", true);
        intent.putExtra("LONG_TRACE", false);
        intent.putExtra("DURATION_MIN", SystemProperties.getInt("max.duration.min", 1440));
        context.sendBroadcast(intent);
        return true;
    }

    public static boolean traceStop(Context context) {
        PowerLog.i(TAG, "traceStop");
        Intent intent = new Intent(TRACE_ACTION);
        intent.setPackage(TRACEUR_PACKAGE);
        intent.putExtra(INTENT_ACTION, "traceutil_stop");
        context.sendBroadcast(intent);
        return true;
    }

    public static boolean traceDump(Context context) {
        PowerLog.i(TAG, "traceDump");
        Intent intent = new Intent(TRACE_ACTION);
        intent.setPackage(TRACEUR_PACKAGE);
        intent.putExtra(INTENT_ACTION, "traceutil_dump");
        intent.putExtra("FILE_PREFIX", "MiPower-");
        context.sendBroadcast(intent);
        return true;
    }
}
