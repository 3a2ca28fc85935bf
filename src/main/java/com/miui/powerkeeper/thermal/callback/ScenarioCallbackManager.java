/*
 * Lazy singleton that sends scenario and board-temperature events out to the registered callbacks.
 * Registration, unregistration and event delivery all run on BackgroundThread's looper through
 * mHandler. Register posts a Runnable, unregister sends a message, and the aggregator's events
 * arrive as messages. Since the callback set is only touched on that thread, the plain HashSet
 * needs no lock. mCurrentTemp holds the latest board temperature so that a new callback is checked
 * against it right away.
 */
package com.miui.powerkeeper.thermal.callback;

import android.annotation.NonNull;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.thermal.IThermalScenarioListener;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ScenarioCallbackManager {

    private static final int MESSAGE_UNREGISTER = 0;

    private static final int MESSAGE_SCENARIO_CHANGED = -32;

    private static final int MESSAGE_BOARD_TEMPERATURE_CHANGED = -37;


    private static ScenarioCallbackManager sInstance;

    private final EventsAggregator mAggregator;

    /**
     * Stays 0 until the first board-temperature message arrives, so earlier registrations are
     * checked against 0.
     */
    private int mCurrentTemp = 0;

    private final Handler mHandler;

    private final Set<Callback> mCallbacks;

    private ScenarioCallbackManager() {
        mCallbacks = new HashSet<>(1);
        mHandler =
                new CallbackHandler(BackgroundThread.getHandler().getLooper(), this);
        mAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        mAggregator.registerScenarioListener(mHandler);
        mAggregator.registerForBoardTemperature(mHandler);
    }

    public static synchronized ScenarioCallbackManager getInstance() {
        if (sInstance == null) {
            sInstance = new ScenarioCallbackManager();
        }
        return sInstance;
    }

    /**
     * A null threshold or null listener is ignored without any error. The array is cloned so later
     * changes by the caller cannot move the buckets.
     */
    public void registerCallback(int[] threshold, IThermalScenarioListener listener) {
        if (threshold == null || listener == null) {
            return;
        }
        Register register = new Register();
        register.set(threshold.clone(), listener);
        mHandler.post(register);
    }

    public void unregisterCallback(IThermalScenarioListener listener) {
        if (listener == null) {
            return;
        }
        // Handled in queue order after any Register posted earlier, so registering and then
        // unregistering the same listener leaves nothing behind.
        Message msg = mHandler.obtainMessage(MESSAGE_UNREGISTER, listener);
        msg.sendToTarget();
    }

    private void onScenarioChanged(int scenario) {
        mCallbacks.forEach(l -> l.onScenarioChanged(scenario));
    }

    private void onTempChanged(int temp) {
        mCurrentTemp = temp;
        mCallbacks.forEach(l -> l.onTempChanged(temp));
    }

    /**
     * Removes every callback whose binder matches, whatever its thresholds. Matches are collected
     * first so the set is not changed while it is being streamed.
     */
    private void unregister(IThermalScenarioListener listener) {
        Set<Callback> set =
                mCallbacks.stream().filter(c -> c.listenerEquals(listener))
                        .collect(Collectors.toSet());
        mCallbacks.removeAll(set);
    }

    private class Register implements Runnable {
        IThermalScenarioListener mListener;
        int[] mThreshold;

        public void set(int[] threshold, IThermalScenarioListener listener) {
            mThreshold = threshold;
            mListener = listener;
        }

        @Override
        public void run() {
            Callback callback = new Callback(mThreshold, mListener);
            mCallbacks.add(callback);
            // Sends an immediate reading when the bucket differs from 0. For example, with
            // thresholds {40, 45} and a current value of 42, the state is 1 and the listener
            // receives 42 at once. A value below 40 sends nothing.
            callback.onTempChanged(mCurrentTemp);
        }
    }

    /**
     * Holds the manager only through a SoftReference, like the handler in the service.
     */
    private static class CallbackHandler extends Handler {

        private final SoftReference<ScenarioCallbackManager> mManagerSoftReference;

        public CallbackHandler(@NonNull Looper looper, ScenarioCallbackManager manager) {
            super(looper);
            mManagerSoftReference = new SoftReference<ScenarioCallbackManager>(manager);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final ScenarioCallbackManager manager = mManagerSoftReference.get();
            switch (msg.what) {
                // For both event codes, obj must be a boxed Integer.
                case MESSAGE_BOARD_TEMPERATURE_CHANGED -> manager.onTempChanged((int) msg.obj);
                case MESSAGE_SCENARIO_CHANGED -> manager.onScenarioChanged((int) msg.obj);
                case MESSAGE_UNREGISTER -> manager.unregister((IThermalScenarioListener) msg.obj);
            }
        }
    }
}
