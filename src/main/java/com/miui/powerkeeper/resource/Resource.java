/*
 * Base for resources that are switched on and off and do their work on a shared HandlerThread.
 * enable and disable flip isEnabled under mLock and call the onEnable and onDisable hooks while
 * still holding it. disable queues an exit message behind any pending ones, and the handler drops
 * itself only if the resource is still disabled when that message arrives.
 */
package com.miui.powerkeeper.resource;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.HashSet;

public class Resource {
    private boolean isEnabled;
    /**
     * MyHandler consumes this what value before subclass dispatch, so a subclass message using the
     * same code never reaches onHandleMessage.
     */
    private static final int MSG_EXIT_HANDLER = 0xfafafafa;
    public static final boolean DEBUG = Build.IS_DEBUGGABLE;
    public String TAG = "MultiScenario.Resource";
    public static final HashSet<String> sMonitorResource = new HashSet<>();
    public String Name;
    public MyHandler mHandler;
    /**
     * Guards isEnabled and mHandler across enable, disable and the exit check in MyHandler.
     */
    protected final Object mLock = new Object();
    public Context mContext;

    public Resource(Context context) {
        mContext = context;
    }

    public Resource(Context context, String name) {
        mContext = context;
        Name = name;
    }

    final class MyHandler extends Handler {
        MyHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (mLock) {
                if (msg.what == MSG_EXIT_HANDLER) {
                    // If enable ran again before this message was handled, isEnabled is true and
                    // the handler is kept, because enable reused it instead of creating a new one.
                    if (!isEnabled && mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler = null;
                    }
                    return;
                }
            }

            // Called outside mLock, so subclass work does not block enable or disable.
            Resource.this.onHandleMessage(msg);
        }
    }

    public void enable(HandlerThread handlerThread) {
        synchronized (mLock) {
            if (isEnabled) {
                if (DEBUG) {
                    android.util.Log.v(TAG, "already enabled");
                }
                return;
            }
            Log.d(TAG, "enable");
            isEnabled = true;
            if (mHandler == null) {
                mHandler = new MyHandler(handlerThread.getLooper());
            }
            onEnable();
        }
    }

    public void disable() {
        synchronized (mLock) {
            if (!isEnabled) {
                if (DEBUG) {
                    android.util.Log.v(TAG, "still disabled");
                }
                return;
            }
            Log.d(TAG, "disable");
            isEnabled = false;
            // The hook runs before the exit message is queued, so messages already pending are
            // still delivered to onHandleMessage first.
            onDisable();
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
}
