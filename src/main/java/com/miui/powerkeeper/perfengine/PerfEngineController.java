/*
 * Lazily creates one process-wide instance that registers a single foreground-change listener with
 * ProcessManager and fans each change out to every IPeForegroundListener registered here, in
 * registration order. The listener list is the only shared state: register, unregister and the
 * callback all synchronize on it. A listener must not register or unregister from inside
 * onForegroundChanged on the callback thread, because the for-each loop would then fail with
 * ConcurrentModificationException.
 */
package com.miui.powerkeeper.perfengine;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.utils.PowerLog;

import java.util.ArrayList;
import java.util.List;

import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;
import miui.process.ProcessManager;

public class PerfEngineController {
    private final static String TAG = "PerfEngineController";
    private static PerfEngineController sPerfEngineController;
    private List<IPeForegroundListener> mIPeForegroundListeners = new ArrayList<>();
    private IForegroundInfoListener.Stub listener = new IForegroundInfoListener.Stub() {
        @Override
        public void onForegroundInfoChanged(ForegroundInfo foregroundInfo) {
            Log.d(TAG, foregroundInfo.toString());
            synchronized (mIPeForegroundListeners) {
                for (IPeForegroundListener foregroundListener : mIPeForegroundListeners) {
                    foregroundListener.onForegroundChanged(foregroundInfo);
                }
            }
        }
    };

    private PerfEngineController(Context context) {
        // Registration happens once, when the single instance is built, so every later foreground
        // change reaches this listener.
        ProcessManager.registerForegroundInfoListener(listener);
        if (PowerLog.D) {
            Log.d(TAG, "Created");
        }
    }

    /**
     * The context is only used on the first call that creates the instance; later calls ignore it.
     */
    public static PerfEngineController getInstance(Context paramContext) {
        if (sPerfEngineController == null) {
            synchronized (PerfEngineController.class) {
                if (sPerfEngineController == null) {
                    sPerfEngineController = new PerfEngineController(paramContext);
                }
            }
        }
        return sPerfEngineController;
    }

    public void registerForegroundInfoListener(IPeForegroundListener pePerformance) {
        synchronized (mIPeForegroundListeners) {
            // Duplicates are not filtered, so adding the same listener twice delivers each change
            // twice, and one remove takes out only one occurrence.
            mIPeForegroundListeners.add(pePerformance);
        }
    }

    public void unregisterForegroundInfoListener(IPeForegroundListener pePerformance) {
        synchronized (mIPeForegroundListeners) {
            mIPeForegroundListeners.remove(pePerformance);
        }
    }

}
