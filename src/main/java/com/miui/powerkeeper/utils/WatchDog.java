/*
 * Runs delayed timeout actions on a dedicated background thread through a single shared instance.
 * start posts an Action as the message object with a one-minute delay, and cancel removes the
 * pending messages that match both the event code and that same Action object, so the caller must
 * keep the Action it passed to start. When the delay runs out without cancel, the handler runs the
 * Action on the watchdog thread.
 */
package com.miui.powerkeeper.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class WatchDog {
    private static final String TAG = "PowerKeeper.WD";
    /**
     * Read once when the class loads, so changing the log level later has no effect.
     */
    private static final boolean DBG_WATCH = Log.isLoggable(TAG, Log.DEBUG);

    public static final int EVENT_NETD_TIMEOUT = 1;

    // default value for watchdog, 1 min
    private static final int DEFAULT_DELAY_TIME = 60 * 1000;

    private final HandlerThread mThread;
    private final Handler mHandler;

    public interface Action {
        public void doAction();
    }

    private WatchDog() {
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Exceptions thrown by an Action are caught and logged so one failing action does
                // not stop the watchdog thread.
                try {
                    switch (msg.what) {
                        case EVENT_NETD_TIMEOUT:
                            if (DBG_WATCH) Log.d(TAG, "handleMessage EVENT_NETD_TIMEOUT obj=" + msg.obj);
                            if (msg.obj instanceof Action) {
                                ((Action)msg.obj).doAction();
                            } else {
                                Log.w(TAG, "handleMessage wrong argument");
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "handleMessage exception", e);
                }
            }
        };
    }

    /**
     * The holder class delays creating the instance and its thread until get() is first called.
     */
    private static class Holder {
        private static final WatchDog sInstance = new WatchDog();
    }

    public static WatchDog get() {
        return Holder.sInstance;
    }

    /**
     * The token must be the same Action object given to start, since removal matches by object
     * identity together with the what code.
     */
    public void cancel(int what, Object token) {
        if (DBG_WATCH) Log.d(TAG, "cancelWatch what=" + what + " token=" + token);
        mHandler.removeMessages(what, token);
    }

    /**
     * Only EVENT_NETD_TIMEOUT runs its action when it fires; messages posted with any other what
     * value are dropped when they come due.
     */
    public void start(int what, Action action) {
        if (DBG_WATCH) Log.d(TAG, "startWatch what=" + what + " token=" + action);
        Message msg = mHandler.obtainMessage(what, action);
        mHandler.sendMessageDelayed(msg, DEFAULT_DELAY_TIME);
    }
}
