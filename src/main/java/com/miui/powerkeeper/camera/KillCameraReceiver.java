/*
 * Kills camera service processes when a permission-guarded kill broadcast arrives, after dropping
 * any requested process name not on a fixed allow list of three names. The filtered array goes to
 * ProcessUtils: the backtrace-dumping kill when the intent asks for it, otherwise the plain kill.
 * One shared receiver instance is created lazily under the class lock and cleared by unregister.
 * Intents whose "time" deadline has already passed on the elapsedRealtime clock are ignored, so a
 * sender must supply a future deadline.
 */
package com.miui.powerkeeper.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Slog;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.utils.Constant;
import com.miui.powerkeeper.utils.ProcessUtils;

public class KillCameraReceiver extends BroadcastReceiver {
    private static final String TAG = KillCameraReceiver.class.getSimpleName();
    private static KillCameraReceiver sInstance;
    private final String[] mAllowableSet = new String[]{
            "cameraserver",
            "android.hardware.camera.provider@2.4-service",
            "android.hardware.camera.provider@2.4-service_64",
    };

    /**
     * The instance is created under the class lock, but registration happens outside it. Only
     * senders holding the kill-camera permission are delivered, and onReceive runs on the given
     * handler's thread.
     */
    public static void register(Context context, Handler handler) {
        synchronized (KillCameraReceiver.class) {
            if (sInstance == null) {
                sInstance = new KillCameraReceiver();
            }
        }
        IntentFilter intentFilter = new IntentFilter("com.android.camera.action.KILL_CAMERA_SERVICE");
        context.registerReceiver(sInstance, intentFilter, "com.miui.powerkeeper.permission.KILL_CAMERA", handler);
    }

    public static void unregister(Context context) {
        synchronized (KillCameraReceiver.class) {
            if (sInstance != null) {
                context.unregisterReceiver(sInstance);
                sInstance = null;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.android.camera.action.KILL_CAMERA_SERVICE".equals(action)) {
            if (Constant.DEBUG) {
                Slog.d(TAG, "receive ACTION_KILL_CAMERA_SERVICE");
            }
            // A missing "time" extra defaults to 0, which is already behind elapsedRealtime, so
            // such intents are ignored. Example: time 5000 with the clock at 6000 is ignored,
            // while time 6000 at 6000 passes.
            long time = intent.getLongExtra("time", 0);
            if (SystemClock.elapsedRealtime() > time) {
                Slog.w(TAG, "Ignore killing camera intent");
                return;
            }
            boolean needDumpBacktrace = intent.getBooleanExtra("dump_backtrace", false);
            String[] processNameList = intent.getStringArrayExtra("process_name");
            // Disallowed names are set to null in place rather than removed, so the array keeps
            // its length and ProcessUtils receives null entries. A null array skips the loop and
            // is passed on as null.
            for (int i = 0; (null != processNameList) && (i < processNameList.length); ++i) {
                if (!ArrayUtils.contains(mAllowableSet, processNameList[i])) {
                    Slog.w(TAG, "Ignore killing camera process:" + processNameList[i]);
                    processNameList[i] = null;
                }
            }
            if (needDumpBacktrace) {
                ProcessUtils.killCameraProcess(processNameList);
            } else {
                ProcessUtils.killProcess(processNameList);
            }
        }
    }
}
