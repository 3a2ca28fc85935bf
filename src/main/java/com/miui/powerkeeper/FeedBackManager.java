/*
 * Turns battery-heat, internet and Google-network notifications that arrive through the listener
 * stub into state changes, and fans each change out to registered callbacks. Each incoming call
 * only queues a message on a Handler bound to the shared background thread. That handler's
 * callback runs the matching update method, which records the new flag under mLock and returns
 * early if the value did not change. Otherwise it posts a Runnable to every registered callback,
 * on the callback's own Handler or this class's Handler. Internet changes also send a broadcast to
 * all users, and the query methods read the flags under the same lock.
 */
package com.miui.powerkeeper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperInterface.FeedBackCallback;
import com.miui.powerkeeper.PowerKeeperInterface.IFeedBackInterface;
import com.miui.powerkeeper.feedbackcontrol.IFeedbackControlListener;

import java.util.List;

public class FeedBackManager extends IFeedbackControlListener.Stub implements IFeedBackInterface {
    private static final int MSG_BATTERY_HEAT = 1000;
    private static final int MSG_NETWORK_CONNECTED = MSG_BATTERY_HEAT + 1;
    private static final int MSG_GOOGLE_NETWORK_CONNECTED = MSG_NETWORK_CONNECTED + 1;
    private static String TAG = FeedBackManager.class.getSimpleName();
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private static FeedBackManager sInstance = null;
    private Context mContext = null;
    private Handler mHandler = null;
    private boolean mBatteryHeat = false;
    private boolean mNetworkConnected = false;
    private boolean mGoogleNetworkConnected = false;
    private final Object mLock;
    private final List<FeedBackCallback> mCallbacks;

    /**
     * The Context passed by the first caller is kept for the life of the instance; contexts passed
     * in later calls are ignored.
     */
    public static synchronized FeedBackManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FeedBackManager(context);
        }
        return sInstance;
    }

    private FeedBackManager(Context context) {
        mContext = context;
        mLock = new Object();
        mCallbacks = Lists.newArrayList();
        mBatteryHeat = false;
        mNetworkConnected = false;
        mGoogleNetworkConnected = false;
        // All messages run one at a time on the background thread's looper, so the update methods
        // never run concurrently with each other. mCallback is already set here because field
        // initializers run before the constructor body, even though it is declared further down.
        mHandler = new Handler(BackgroundThread.get().getLooper(), mCallback);
    }

    /**
     * Turns each queued message back into a boolean, where arg1 greater than zero means true, and
     * calls the matching update method; unknown what values return false so other handling can
     * apply.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = true;
            switch (msg.what) {
                case MSG_BATTERY_HEAT:
                    updateBatteryHeat(msg.arg1 > 0);
                    break;

                case MSG_NETWORK_CONNECTED:
                    updateNetworkConnected(msg.arg1 > 0);
                    break;
                case MSG_GOOGLE_NETWORK_CONNECTED:
                    updateGoogleNetworkConnected(msg.arg1 > 0);
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    };

    private void notifyBatteryBecomeHeat(boolean batteryHeat) {
        // Encodes the flag as arg1 (1 or 0) so no object needs to be attached to the message.
        mHandler.obtainMessage(MSG_BATTERY_HEAT, batteryHeat ? 1 : 0, 0).sendToTarget();
    }

    private void notifyNetworkConnected(boolean connected) {
        mHandler.obtainMessage(MSG_NETWORK_CONNECTED, connected ? 1 : 0, 0).sendToTarget();
    }

    private void notifyGoogleNetworkConnected(boolean googleConnected) {
        mHandler.obtainMessage(MSG_GOOGLE_NETWORK_CONNECTED, googleConnected ? 1 : 0, 0)
                .sendToTarget();
    }

    /**
     * Runs on the handler thread; only a real change of state is forwarded. For example, two
     * batteryBecomeHeat calls in a row notify callbacks once, because the second finds
     * mBatteryHeat already true.
     */
    final void updateBatteryHeat(final boolean batteryHeat) {
        Log.d(TAG, "updateBatteryHeat, " + batteryHeat);
        synchronized (mLock) {
            if (mBatteryHeat == batteryHeat) {
                return;
            }
            mBatteryHeat = batteryHeat;
        }
        // The callback list stays locked while posting, so register and unregister cannot change
        // the list during the loop; the listeners themselves run later, outside this lock.
        synchronized (mCallbacks) {
            for (final FeedBackCallback callback : mCallbacks) {
                Handler handler = callback.handler;
                // A callback registered without its own Handler has its listener run on this
                // class's background thread.
                if (handler == null) {
                    handler = mHandler;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The null check runs inside the Runnable, so a callback may supply only
                        // some of its three listeners.
                        if (callback.batteryListener != null) {
                            if (batteryHeat) {
                                callback.batteryListener.batteryBecomeHeat();
                            } else {
                                callback.batteryListener.batteryCoolDown();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Same compare-then-notify pattern as updateBatteryHeat, using mNetworkConnected and the
     * network listener.
     */
    final void updateNetworkConnected(final boolean connected) {
        Log.d(TAG, "updateNetworkConnected, " + connected);
        synchronized (mLock) {
            if (mNetworkConnected == connected) {
                return;
            }
            mNetworkConnected = connected;
        }
        synchronized (mCallbacks) {
            for (final FeedBackCallback callback : mCallbacks) {
                Handler handler = callback.handler;
                if (handler == null) {
                    handler = mHandler;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.networkListener != null) {
                            if (connected) {
                                callback.networkListener.networkReconnectToInternet();
                            } else {
                                callback.networkListener.networkDisconnectFromInternet();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Same pattern again for mGoogleNetworkConnected and the Google network listener.
     */
    final void updateGoogleNetworkConnected(final boolean connected) {
        Log.d(TAG, "updateGoogleNetworkConnected, " + connected);
        synchronized (mLock) {
            if (mGoogleNetworkConnected == connected) {
                return;
            }
            mGoogleNetworkConnected = connected;
        }
        synchronized (mCallbacks) {
            for (final FeedBackCallback callback : mCallbacks) {
                Handler handler = callback.handler;
                if (handler == null) {
                    handler = mHandler;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.googleNetworkListener != null) {
                            if (connected) {
                                callback.googleNetworkListener.googleNetworkConnected();
                            } else {
                                callback.googleNetworkListener.googleNetworkDisconnect();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the calling thread and only queues a message; the state changes later, on the
     * handler thread.
     */
    @Override
    public void batteryBecomeHeat() {
        if (DEBUG)
            Log.d(TAG, "battery become heat");
        notifyBatteryBecomeHeat(true);
    }

    @Override
    public void batteryCoolDown() {
        if (DEBUG)
            Log.d(TAG, "battery cool down");
        notifyBatteryBecomeHeat(false);
    }

    @Override
    public void networkDisconnectFromInternet() {
        if (DEBUG)
            Log.d(TAG, "network disconnected from internet");
        notifyNetworkConnected(false);
        // The broadcast goes out on every call, even when the state is unchanged, because the
        // check for a repeat happens only later in updateNetworkConnected.
        sendBroadCastNotifyNetworkConnected("android.os.action.networkDisconnectFromInternet");
    }

    @Override
    public void networkReconnectToInternet() {
        if (DEBUG)
            Log.d(TAG, "network reconnected to internet");
        notifyNetworkConnected(true);
        sendBroadCastNotifyNetworkConnected("android.os.action.networkReconnectToInternet");
    }

    @Override
    public void googleNetworkConnected() {
        if (DEBUG) {
            Log.d(TAG, "google network connected");
        }
        notifyGoogleNetworkConnected(true);
    }

    @Override
    public void googleNetworkDisconnect() {
        if (DEBUG) {
            Log.d(TAG, "google network disconnected");
        }
        notifyGoogleNetworkConnected(false);
    }

    @Override
    public void registerFeedBackListener(FeedBackCallback callback) {
        synchronized (mCallbacks) {
            // Duplicates are skipped by equals(), so registering the same callback twice still
            // delivers each event once.
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterFeedBackListener(FeedBackCallback callback) {
        synchronized (mCallbacks) {
            if (mCallbacks.contains(callback)) {
                mCallbacks.remove(callback);
            }
        }
    }

    @Override
    public boolean isBatteryHeat() {
        // Reading under mLock returns the latest value written by the handler thread.
        synchronized (mLock) {
            return mBatteryHeat;
        }
    }

    @Override
    public boolean isNetworkConnected() {
        synchronized (mLock) {
            return mNetworkConnected;
        }
    }

    @Override
    public boolean isGoogleNetworkConnected() {
        synchronized (mLock) {
            return mGoogleNetworkConnected;
        }
    }

    private void sendBroadCastNotifyNetworkConnected(String action) {
        Intent i = new Intent(action);
        // Only receivers registered at runtime get this broadcast, sent with foreground priority,
        // and it is sent to every user.
        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND);
        mContext.sendBroadcastAsUser(i, UserHandle.ALL);
    }

}
