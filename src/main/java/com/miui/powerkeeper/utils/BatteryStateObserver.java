/*
 * Caches the latest battery readings from ACTION_BATTERY_CHANGED broadcasts and passes changes on
 * to registered callbacks. The receiver is registered in the constructor. Callbacks are notified
 * only when status, health, level, whole-degree temperature or plug state changes, so a change in
 * voltage alone is not reported. Each callback runs on its own handler, or on the shared
 * background thread, and reads the cached fields when it runs.
 */
package com.miui.powerkeeper.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperInterface.BatteryChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.IBatteryChangedRegister;

import java.util.List;

public class BatteryStateObserver implements IBatteryChangedRegister{
    private List<BatteryChangedCallback> mBatteryChangedCallbacks = Lists.newArrayList();
    private Context mContext;

    /**
     * These are placeholders until the first broadcast arrives. Level and plugged start at -1, so
     * a first real broadcast normally counts as a change and notifies the callbacks.
     */
    int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    int mBatteryHealth = BatteryManager.BATTERY_HEALTH_UNKNOWN;
    int mBatteryLevel = -1;
    int mBatteryTemperature = 0;
    int mBatteryPlugged = -1; // we haven't received that status intent yet.
    int mBatteryVoltage = 0;

    public BatteryStateObserver(Context context) {
        mContext = context;

        IntentFilter batteryStatusFilter = new IntentFilter();
        batteryStatusFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Field initializers run before the constructor body, so mBatteryStatusReceiver is already
        // set here even though it is declared further down.
        mContext.registerReceiver(mBatteryStatusReceiver, batteryStatusFilter);
    }

    private BroadcastReceiver mBatteryStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int oldStatus = mBatteryStatus;
                int oldHealth = mBatteryHealth;
                int oldLevel = mBatteryLevel;
                int oldTemperature = mBatteryTemperature;
                int oldPlugged = mBatteryPlugged;

                mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                mBatteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                        BatteryManager.BATTERY_HEALTH_UNKNOWN);
                mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // Integer division drops the fraction, so 287 tenths becomes 28 degrees. A missing
                // extra gives 0.
                mBatteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10; // tenths of a degree to degrees
                mBatteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                mBatteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                // Voltage is stored but left out of this comparison, so a voltage-only update
                // stays silent.
                if (oldStatus != mBatteryStatus || oldHealth != mBatteryHealth
                            || oldLevel != mBatteryLevel
                            || oldTemperature != mBatteryTemperature
                            || oldPlugged != mBatteryPlugged) {
                    notifyBatteryChangedListeners();
                }
            }
        }
    };

    final void notifyBatteryChangedListeners() {
        // The lock stops register and unregister from changing the list while it is being walked.
        synchronized (mBatteryChangedCallbacks) {
            for (final BatteryChangedCallback callback : mBatteryChangedCallbacks) {
                Handler handler;
                if (callback.handler != null) {
                    handler = callback.handler;
                } else {
                    handler = BackgroundThread.getHandler();
                }
                // The runnable reads the fields when it runs, so a callback sees the values
                // current at that moment, which may be newer than those that caused the post.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.listener != null) {
                            callback.listener.onBatteryChanged(mBatteryStatus,
                                        mBatteryHealth, mBatteryLevel,
                                        mBatteryTemperature, mBatteryPlugged);
                        }
                        // A callback with both listeners gets both calls, and only statusListener
                        // also receives the voltage.
                        if (callback.statusListener != null) {
                            callback.statusListener.onBatteryChanged(mBatteryStatus,
                                        mBatteryHealth, mBatteryLevel,
                                        mBatteryTemperature, mBatteryPlugged, mBatteryVoltage);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void registerBatteryChangedListener(BatteryChangedCallback callback) {
        synchronized (mBatteryChangedCallbacks) {
            // Registering does not send the current state, so a new callback hears nothing until
            // the next reported change. Adding the same callback twice has no effect.
            if (!mBatteryChangedCallbacks.contains(callback))
                mBatteryChangedCallbacks.add(callback);
        }
    }

    @Override
    public void unregisterBatteryChangedListener(BatteryChangedCallback callback) {
        synchronized (mBatteryChangedCallbacks) {
            if (mBatteryChangedCallbacks.contains(callback))
                mBatteryChangedCallbacks.remove(callback);
        }
    }
}
