/*
 * Reports device idle (doze) mode changes to registered listeners. Once enabled, a broadcast
 * receiver turns each idle-mode-changed broadcast into a MSG_DOZE_MODE_CHANGE message on the
 * inherited handler. When the handler thread handles that message, it reads the current idle state
 * from PowerManager and posts it to every callback, on the callback's own handler or on this
 * scenario's handler when it has none. Callbacks live in the inherited list, and each access locks
 * on that list.
 */
package com.miui.powerkeeper.scenario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;

public class DozeModeScenario extends Scenario implements PowerKeeperInterface.IScenarioChangedRegister {

    private static final String TAG = "MultiScenario.DozeModeScenario";
    private PowerManager mPowerManager;
    private boolean mRegistered = false;

    public DozeModeScenario(Context context) {
        super(context);
    }

    public DozeModeScenario(Context context, String Name) {
        super(context, Name);
    }

    /**
     * Runs under the callback-list lock so registration cannot change the list mid-loop. Each
     * listener runs later, when its handler executes the posted Runnable, not inside this call.
     * The listener is read at that point, so one that is null by then is skipped.
     */
    private void notifyScenarioChangedListeners(boolean enterMode, int scenarioType) {
        synchronized (mScenarioChangedCallbacks) {
            Log.d(TAG, ": notifyScenarioChangedListeners");
            for (final PowerKeeperInterface.ScenarioChangedCallback callback : mScenarioChangedCallbacks) {
               Handler handler = callback.handler;
               if (handler == null) {
                   handler = mHandler;
               }
               handler.post(new Runnable() {
                   @Override
                   public void run() {
                       PowerKeeperInterface.IScenarioChangedListener listener = callback.listener;
                       if (null == listener) {
                           return;
                       }
                       listener.onScenarioChanged(enterMode, scenarioType);
                   }
               });
            }
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread; it only forwards a
     * message so the idle-state read and listener dispatch happen on the scenario thread.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.getAction());
            if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                Message msg = Message.obtain();
                msg.what = PowerConstants.MSG_DOZE_MODE_CHANGE;
                mHandler.sendMessage(msg);
            }
        }
    };

    @Override
    public void onDisable() {
        Log.d(TAG, ": onDisable");
        // The flag keeps unregisterReceiver from being called for a receiver that is not
        // registered, which would throw IllegalArgumentException.
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    @Override
    public void onEnable() {
        Log.d(TAG, ": onEnable");
        if (!mRegistered) {
            IntentFilter dozeIntentFilter =
                 new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            mContext.registerReceiver(mReceiver, dozeIntentFilter);
            // The PowerManager is fetched only here, so until the first enable mPowerManager is
            // null and onHandleMessage notifies nobody.
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mRegistered = true;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        Log.d(TAG, ": onHandleMessage");
        int type = msg.what;
        switch (type) {
            case PowerConstants.MSG_DOZE_MODE_CHANGE:
                if (null != mPowerManager) {
                    // The idle state is read now instead of being taken from the broadcast, and
                    // msg.what, which is MSG_DOZE_MODE_CHANGE, is passed as the scenario type.
                    notifyScenarioChangedListeners(
                        mPowerManager.isDeviceIdleMode(), msg.what);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerScenarioChangedListener(PowerKeeperInterface.ScenarioChangedCallback callback) {
        synchronized (mScenarioChangedCallbacks) {
            // A callback already in the list is not added again, so it is notified once per
            // change.
            if (!mScenarioChangedCallbacks.contains(callback)) {
                mScenarioChangedCallbacks.add(callback);
                Log.d(TAG, ": registerScenarioChangedListener");
            }
        }
    }

    @Override
    public void unregisterScenarioChangedListener(PowerKeeperInterface.ScenarioChangedCallback callback) {
        synchronized (mScenarioChangedCallbacks) {
            if (mScenarioChangedCallbacks.contains(callback)) {
                mScenarioChangedCallbacks.remove(callback);
                Log.d(TAG, ": unRegisterScenarioChangedListener");
            }
        }
    }
}
