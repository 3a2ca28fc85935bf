/*
 * Tells listeners when apps have stayed frozen for a while and when all apps are thawed. After
 * enable, a FreezeListener registered with FreezeBinder records each newly frozen uid. New uids
 * restart a 3 s delayed MSG_SET_ALARM message, and handling that message arms an exact 10 s wakeup
 * alarm whose firing posts an enter notification. A thaw-all event posts an exit notification,
 * drops any pending message or alarm and forgets the frozen uids. The freeze callbacks, the
 * handler thread and the alarm share mFrozenUids, mTmpList and mAlarmTime, and each reaches them
 * under mLock.
 */
package com.miui.powerkeeper.scenario;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.millet.FreezeBinder;

import java.util.HashSet;
import java.util.Set;

public class FrozenModeScenario extends Scenario implements PowerKeeperInterface.IScenarioChangedRegister {

    /**
     * Debounce delay between the last freeze callback that left new uids pending and the handling
     * of MSG_SET_ALARM.
     */
    static final long MSG_DELAY  = 3000L;  //default 3s
    /**
     * Time from handling MSG_SET_ALARM until the alarm reports that frozen mode was entered.
     */
    static final long DELAY_INTERNAL = 10000L;  //10s

    private static final String TAG = "MultiScenario.FrozenModeScenario";
    private PowerManager mPowerManager;
    private AlarmManager mAlarmManager;
    private boolean mRegistered = false;
    private FreezeListener mFreezeListener;

    /**
     * Every uid reported frozen since the last thaw-all; a uid reported again is not counted as
     * new.
     */
    private Set<Integer> mFrozenUids = new HashSet<>();
    /**
     * Uids newly frozen since MSG_SET_ALARM was last handled; while it is non-empty, each freeze
     * callback reschedules that message.
     */
    private Set<Integer> mTmpList = new HashSet<>();
    /**
     * Elapsed-realtime trigger time of the armed alarm, or 0 when no alarm is pending.
     */
    private long mAlarmTime = 0L;
    private boolean mRegisterToListenerFreeze = false;

    public FrozenModeScenario(Context context) {
        super(context);
    }

    public FrozenModeScenario(Context context, String Name) {
        super(context, Name);
    }

    /**
     * Posts to each callback's handler, or to this scenario's handler when it has none, so
     * listeners run later on those threads and never inside the list lock.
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
                        if (listener == null) {
                            return;
                        }
                        listener.onScenarioChanged(enterMode, scenarioType);
                    }
                });
            }
        }
    }

    /**
     * The flag makes repeated calls do nothing, so one FreezeListener is registered at a time.
     */
    private void registerToListenerFreeze() {
        if (mRegisterToListenerFreeze) {
            return;
        }
        mFreezeListener = new FreezeListener();
        FreezeBinder.getInstance().registerFreezeListener(mFreezeListener);
        mRegisterToListenerFreeze = true;
        Log.d(TAG, ": registerToListenerFreeze");
    }

    private void unRegisterToListenerFreeze() {
        if (!mRegisterToListenerFreeze) {
            return;
        }
        FreezeBinder.getInstance().unregisterFreezeListener(mFreezeListener);
        mRegisterToListenerFreeze = false;
        Log.d(TAG, ": unRegisterToListenerFreeze");
    }

    @Override
    public void onDisable() {
        Log.d(TAG, ": onDisable");
        if (mRegistered) {
            mRegistered = false;
            unRegisterToListenerFreeze();
        }
    }

    @Override
    public void onEnable() {
        Log.d(TAG, ": onEnable");
        if (!mRegistered) {
            // The services are fetched before the freeze listener is registered, because onThawAll
            // and the alarm path use mAlarmManager.
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            mRegistered = true;
            registerToListenerFreeze();
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        Log.d(TAG, ": onHandleMessage");
        int type = msg.what;
        switch (type) {
            case PowerConstants.MSG_SET_ALARM:
                synchronized (mLock) {
                    // Re-arming first cancels the pending alarm, so at most one alarm is
                    // outstanding and the countdown restarts from now.
                    if (mAlarmTime != 0L) {
                        mAlarmManager.cancel(mTimeoutAlarmListener);
                        mAlarmTime = 0L;
                    }
                    // Example: freezes of new uids at t=0 s and t=2 s make MSG_SET_ALARM run at 5
                    // s, so the alarm fires at 15 s of elapsed realtime.
                    mAlarmTime = SystemClock.elapsedRealtime() + DELAY_INTERNAL;
                    // ELAPSED_REALTIME_WAKEUP wakes the device if it sleeps, and passing mHandler
                    // delivers onAlarm on the scenario thread.
                    mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, mAlarmTime,
                        TAG, mTimeoutAlarmListener, mHandler);
                    Log.e(TAG, ": onHandleMessage, start to set alarm");
                    // Clearing marks these uids as handled, so later reports of already-known uids
                    // do not reschedule the message.
                    mTmpList.clear();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerScenarioChangedListener(PowerKeeperInterface.ScenarioChangedCallback callback) {
        synchronized (mScenarioChangedCallbacks) {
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
            }
        }
    }

    /**
     * Receives freeze events from FreezeBinder; its callbacks touch the shared sets and alarm time
     * only under mLock.
     */
    private class FreezeListener implements PowerKeeperInterface.IFreezeListener {

        public void onFreezeUid(int[] ids) {
            synchronized (mLock) {
                // A uid seen before is skipped, so duplicates within ids or across calls never
                // enter mTmpList.
                for (int id : ids) {
                    if (!mFrozenUids.contains(id)) {
                        mFrozenUids.add(id);
                        mTmpList.add(id);
                        Log.e(TAG, "onFreezeUid uid=" + id);
                    }
                }

                // Removing and re-sending the message makes it a debounce: MSG_SET_ALARM runs only
                // once 3 s pass with no further freeze callback while mTmpList is non-empty.
                if (mTmpList.size() > 0) {
                    if (mHandler.hasMessages(PowerConstants.MSG_SET_ALARM)) {
                        mHandler.removeMessages(PowerConstants.MSG_SET_ALARM);
                    }
                    Message realMsg = mHandler.obtainMessage(PowerConstants.MSG_SET_ALARM);
                    mHandler.sendMessageDelayed(realMsg, MSG_DELAY);
                }
            }
        }

        public void onThawAll(String reason) {
            Log.e(TAG, "onThawAll reason=" + reason);
            // Listeners get the exit notice first. Then the pending message and alarm are dropped,
            // so uids frozen before this thaw cause no later enter notice.
            notifyScenarioChangedListeners(false, PowerConstants.MSG_FROZEN_MODE_CHANGE);
            if (mHandler.hasMessages(PowerConstants.MSG_SET_ALARM)) {
                mHandler.removeMessages(PowerConstants.MSG_SET_ALARM);
            }
            synchronized (mLock) {
                if (mAlarmTime != 0L) {
                    mAlarmManager.cancel(mTimeoutAlarmListener);
                    mAlarmTime = 0L;
                }
                if (mFrozenUids.size() > 0) {
                    mFrozenUids.clear();
                }
                if (mTmpList.size() > 0) {
                    mTmpList.clear();
                }
            }
        }
    }

    /**
     * Runs on mHandler's thread. It notifies entry and marks no alarm as pending, so the next
     * MSG_SET_ALARM skips the cancel.
     */
    private final AlarmManager.OnAlarmListener mTimeoutAlarmListener =
            new AlarmManager.OnAlarmListener() {
                public void onAlarm() {
                    notifyScenarioChangedListeners(true, PowerConstants.MSG_FROZEN_MODE_CHANGE);
                    Log.e(TAG, ": onAlarm, and start to notify Scenario listener");
                    synchronized (mLock) {
                        mAlarmTime = 0L;
                    }
                }
            };
}
