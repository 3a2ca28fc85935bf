/*
 * Base class for scenarios. enable and disable flip a flag under mLock and call the onEnable and
 * onDisable hooks. Messages sent to a per-instance handler on the caller's HandlerThread go to
 * onHandleMessage. The handler is created on the first enable and dropped by an exit message after
 * disable, if the scenario is still disabled when that message is handled.
 */
package com.miui.powerkeeper.scenario;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperInterface;

import java.util.HashSet;
import java.util.List;

public class Scenario {

    /**
     * Private sentinel message code that tells the handler to tear itself down.
     */
    private static final int MSG_EXIT_HANDLER = 0xFAFAFAFA;

    public static final boolean DEBUG = Build.IS_DEBUGGABLE;

    public static final HashSet<String> sMonitorResource = new HashSet<>();

    public Context mContext;
    public String Name;
    public final Object mLock = new Object();

    private boolean isEnabled;
    public String TAG = "MultiScenario.Scenario";
    /**
     * Listeners held for subclasses, which lock on this list itself whenever they read or change
     * it.
     */
    public List<PowerKeeperInterface.ScenarioChangedCallback> mScenarioChangedCallbacks = Lists.newArrayList();
    public MyHandler mHandler;

    public Scenario(Context context) {
        mContext = context;
    }

    public Scenario(Context context, String mName) {
        mContext = context;
        Name = mName;
    }

    private void notifyScenarioChangedListeners(boolean enterMode, int scenarioType) {
    }

    public void enable(HandlerThread thread) {
        synchronized (mLock) {
            if (isEnabled) {
                if (DEBUG) {
                    Log.v(TAG, "already enabled");
                }
                return;
            }

            Log.d(TAG, "enable");
            isEnabled = true;

            // A handler kept from earlier is reused; that happens when enable runs again before
            // the exit message sent by disable is handled.
            if (mHandler == null) {
                mHandler = new MyHandler(thread.getLooper());
            }

            onEnable();

        }
    }

    public void disable() {
        synchronized (mLock) {
            if (!isEnabled) {
                if (DEBUG) {
                    Log.v(TAG, "still disabled");
                }
                return;
            }

            Log.d(TAG, "disable");
            isEnabled = false;
            onDisable();

            // Teardown is queued instead of done here, so messages already in the queue are
            // handled first.
            Message msg = Message.obtain(mHandler, MSG_EXIT_HANDLER);
            mHandler.sendMessage(msg);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void onHandleMessage(Message msg) {
    }

    final class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The lock covers only the exit check; other messages reach onHandleMessage without
            // mLock held, so subclasses take it themselves.
            synchronized (mLock) {
                if (msg.what == MSG_EXIT_HANDLER) {
                    // If enable ran again after disable, isEnabled is true and the handler is
                    // kept.
                    if (!isEnabled) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler = null;
                    }
                    return;
                }
            }
            Log.d(TAG, ": handleMessage");
            onHandleMessage(msg);
        }
    }
}
