/*
 * Tracks whether the device screen is on and tells registered callbacks when that changes. A power
 * manager method found by reflection is queried once at construction and again on each screen
 * on/off broadcast. The result is cached in mScreenOn under mRulesLock. Callbacks are kept in a
 * list guarded by its own monitor. The broadcast path takes mRulesLock first and then the list
 * monitor. Each listener call is posted to a handler rather than made inline, so it runs after the
 * state change that triggered it.
 */
package com.miui.powerkeeper.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperInterface.IScreenChangedRegister;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import miui.util.ReflectionUtils;

/**
 * Provide APIs for other modules to fetch screen states of the devices. Care should
 * be taken that the listener is notified on the callback's handler, or on a
 * background thread if it has none.
 */
public class ScreenStateObserver implements IScreenChangedRegister {
    /**
     * Resolved once at class load; stays null when neither method name exists, and every query
     * then reports the screen as on.
     */
    static private Method sIsScreenOnMethod = null;
    static {
        try {
            sIsScreenOnMethod = ReflectionUtils.findMethodExact(
                    IPowerManager.class, "isScreenOn", new Class<?>[0]);
        } catch (Exception e) {
            sIsScreenOnMethod = null;
        }
        // Runs only when the first lookup failed.
        if (sIsScreenOnMethod == null) {
            try {
                sIsScreenOnMethod = ReflectionUtils
                        .findMethodExact(IPowerManager.class, "isInteractive",
                                new Class<?>[0]);
            } catch (Exception e) {
                sIsScreenOnMethod = null;
            }
        }
    };

    private List mScreenChangedCallbacks =
            Lists.newArrayList();

    private final IPowerManager mPowerManager;
    private Context mContext;
    final Object mRulesLock = new Object();
    /**
     * Written only under mRulesLock, but posted runnables read it without that lock.
     */
    boolean mScreenOn;
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mRulesLock) {
                try {
                    // The state is reread from the power manager instead of taken from the intent
                    // action, and listeners are told only when it differs from the cached value,
                    // so a repeated broadcast notifies no one.
                    boolean screenOn = isScreenOnLocked();
                    if( screenOn != mScreenOn) {
                        mScreenOn = screenOn;
                        // Runs while mRulesLock is held, so the callback list monitor is always
                        // taken second on this path.
                        notifyScreenChangedListeners();
                    }
                } catch (RemoteException e) {}
            }
        }
    };

    public ScreenStateObserver(Context context) {
        mContext = context;
        mPowerManager = IPowerManager.Stub.asInterface(ServiceManager.getService(Context.POWER_SERVICE));
        try {
            // With no method resolved, this sets the starting state to true.
            mScreenOn = isScreenOnLocked();
        } catch (RemoteException e) {}
        // Register for broadcasts from other components of the system.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Receives broadcasts for all users; with a null scheduler, onReceive runs on the main
        // thread of the process.
        mContext.registerReceiverAsUser(mScreenReceiver, UserHandle.ALL, filter, null, null);
    }

    final boolean isScreenOnLocked() throws RemoteException {
        // Also the result when invocation or the cast fails, since every exception is swallowed
        // below.
        boolean screenOn = true;
        if (sIsScreenOnMethod != null) {
            try {
                screenOn = (Boolean) sIsScreenOnMethod.invoke(mPowerManager);
            } catch (Exception e) {}
        }
        return screenOn;
    }

    final void notifyScreenChangedListeners() {
        synchronized (mScreenChangedCallbacks) {
            Iterator itr = mScreenChangedCallbacks.iterator();
            while(itr.hasNext()) {
                final PowerKeeperInterface.ScreenChangedCallback callback = (PowerKeeperInterface.ScreenChangedCallback) itr.next();
                Handler cbHandler = callback.handler != null ? callback.handler : BackgroundThread.getHandler();
                cbHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // mScreenOn is read when the runnable runs, not when it is posted, so a
                        // listener sees the latest cached state. The listener is null-checked at
                        // that point.
                        if(callback.listener != null) {
                           callback.listener.onScreenChanged(mScreenOn);
                        }
                    }});
            }
        }
    }

    @Override
    public void registerScreenChangedListener(final PowerKeeperInterface.ScreenChangedCallback callback) {
        synchronized (mScreenChangedCallbacks) {
            // Matching uses equals, so registering the same callback again adds nothing and posts
            // no second onRegistered.
            if (!mScreenChangedCallbacks.contains(callback)) {
                mScreenChangedCallbacks.add(callback);
                Handler cbHandler = callback.handler != null ? callback.handler : BackgroundThread.getHandler();
                cbHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback.listener != null) {
                            // Gives a new listener the current state once, before any change
                            // event.
                            callback.listener.onRegistered(mScreenOn);
                        }
                    }});
            }
        }
    }

    @Override
    public void unregisterScreenChangedListener(PowerKeeperInterface.ScreenChangedCallback callback) {
        synchronized (mScreenChangedCallbacks) {
            // Removal does not cancel runnables already posted for this callback.
            if (mScreenChangedCallbacks.contains(callback)) {
                mScreenChangedCallbacks.remove(callback);
            }
        }
    }

    @Override
    public boolean isScreenOn() {
        synchronized (mRulesLock) {
            // Returns the cached value without asking the power manager.
            return mScreenOn;
        }
    }
}
