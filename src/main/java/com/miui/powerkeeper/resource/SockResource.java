/*
 * Applies per-uid socket policies through NetdExecutor while the device is in the doze or frozen
 * scenario, and restores them when the scenario ends or the screen turns on. onEnable fetches the
 * device idle controller, PowerManager and both scenarios, registers one callback with both
 * scenarios, and registers a receiver for screen-on and package-added broadcasts. Scenario changes
 * become handler messages that carry the scenario code and an enter flag, and onHandleMessage
 * routes them to handleDozeModeChange or handleFrozenModeChange. The two paths share state:
 * mIsDozeMode and mIsFrozenMode record which policy is applied, mFrozenUidList collects the uids
 * already handled in frozen mode, and mWhiteListUid holds the last idle whitelist.
 */
package com.miui.powerkeeper.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IDeviceIdleController;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.millet.MilletPolicy;
import com.miui.powerkeeper.millet.MilletUidObserver;
import com.miui.powerkeeper.scenario.DozeModeScenario;
import com.miui.powerkeeper.scenario.FrozenModeScenario;
import com.miui.powerkeeper.scenario.MultiScenarioBackGroundService;
import com.miui.powerkeeper.scenario.PowerConstants;
import com.miui.powerkeeper.utils.NetdExecutor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miui.greeze.IGreezeManager;

public class SockResource extends Resource {
    private static final String TAG = "MultiScenario.SockResource";

    public FrozenModeScenario mFrozenModeScenario;
    public DozeModeScenario mDozeModeScenario;

    private ScenarioChangedListener mScenarioChangedListener;
    private PowerKeeperInterface.ScenarioChangedCallback mScenarioChangedCallback;

    private boolean hasDone = false;

    private boolean mRegisterToScenario = false;

    private boolean mRegistered = false;

    /**
     * Each flag is set only after its policy is applied and cleared only after that policy is
     * restored, so restore calls are made only for a policy that is in effect.
     */
    public boolean mIsFrozenMode = false;
    public boolean mIsDozeMode = false;

    private final String FW_TYPE_DOZE = "fw_doze";
    private final String FW_TYPE_FROZEN = "fw_frozen";


    private IDeviceIdleController mDeviceIdleController;
    private PowerManager mPowerManager;

    /**
     * Last whitelist read from the device idle controller; used to build the doze whitelist when
     * frozen uids must be left out.
     */
    private Set<Integer> mWhiteListUid = new HashSet<>();
    /**
     * Accumulates every uid passed to the frozen policy since frozen mode was entered; cleared on
     * leaving frozen mode or on screen on.
     */
    public Set<Integer> mFrozenUidList = new HashSet<>();
    /**
     * Holds the uids newly added by the latest updateFrozenUidsList call, which is what that call
     * returns.
     */
    private Set<Integer> mTmpUidList = new HashSet<>();

    /**
     * When true, entering doze applies no doze policy. It is set when a package whose name
     * contains the cts package string is installed or is found at enable time, and only onDisable
     * resets it.
     */
    private boolean mIsCtsFlag = false;

    public SockResource(Context context) {
        super(context);
    }

    public SockResource(Context context, String name) {
        super(context, name);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen on restores each active policy on its own and resets its state, so the next
            // frozen entry starts again from an empty mFrozenUidList.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (mIsFrozenMode) {
                    NetdExecutor.doRestoreSockForUid(FW_TYPE_FROZEN);
                    mIsFrozenMode = false;
                    mFrozenUidList.clear();
                    mTmpUidList.clear();
                }
                if (mIsDozeMode) {
                    NetdExecutor.doRestoreSockForUid(FW_TYPE_DOZE);
                    mIsDozeMode = false;
                    mWhiteListUid.clear();
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if(intent.getData() != null) {
                    // For package broadcasts the scheme-specific part of the data URI is the
                    // package name.
                    String path = intent.getData().getSchemeSpecificPart();
                    if(path != null && path.contains("com.android.cts.net")) {
                        mIsCtsFlag = true;
                    }
                }
            }
        }
    };

    private class ScenarioChangedListener implements PowerKeeperInterface.IScenarioChangedListener {
        @Override
        public void onScenarioChanged(boolean enter, int scenario) {
            Log.d(TAG, ": onScenarioChanged");
            // The wake lock releases itself after 2000 ms, covering the handoff of the message to
            // the handler thread.
            mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SockResource").acquire(2000);
            Message message = Message.obtain();
            switch(scenario) {
                case PowerConstants.MSG_DOZE_MODE_CHANGE:
                    message.what = PowerConstants.MSG_DOZE_MODE_CHANGE;
                    break;
                case PowerConstants.MSG_FROZEN_MODE_CHANGE:
                    message.what = PowerConstants.MSG_FROZEN_MODE_CHANGE;
                    break;
                default:
                    return;
            }
            message.arg1 = enter? 1 : 0;
            mHandler.sendMessage(message);
        }
    }

    private void handleDozeModeChange(int enter) {
        Log.d(TAG, ": handle doze mode change");
        // On entering doze, apply the doze socket policy with the idle whitelist;
        // in frozen mode, already frozen uids are left out of that whitelist

        if (enter == 1) {
            int[] whiteListTotal;
            if (mIsCtsFlag) {
                Log.d(TAG, ": exit doze handle for some reason");
                return;
            }
            // On a RemoteException this is an empty array, and mWhiteListUid keeps its previous
            // contents.
            whiteListTotal = updateDeviceIdleWhiteList();
            Set<Integer> tmp = new HashSet<>();
            if (mIsFrozenMode) {
                for (Integer u : mWhiteListUid) {
                    if (!mFrozenUidList.contains(u)) {
                        tmp.add(u);
                    }
                }
            }
            // Example: with frozen mode on, whitelist {1000, 1001, 1002} and frozen list {1001},
            // tmp is {1000, 1002} and is passed instead of the full whitelist. If frozen mode is
            // off, or every whitelisted uid is frozen, tmp is empty and whiteListTotal is passed
            // unchanged, frozen uids included.
            boolean useTmp = tmp.size() > 0;
            int[] tmpWhite = useTmp? tmp.stream().mapToInt(Integer::valueOf).toArray() : new int[0];
            NetdExecutor.doDesSocketForUid(FW_TYPE_DOZE, useTmp? tmpWhite : whiteListTotal, true);
            // The doze policy is applied again on each enter message, even when mIsDozeMode is
            // already true.
            mIsDozeMode = true;
        } else {
            if (mIsDozeMode) {
                NetdExecutor.doRestoreSockForUid(FW_TYPE_DOZE);
                mWhiteListUid.clear();
                mIsDozeMode = false;
            }
        }
    }

    private void handleFrozenModeChange(int enter) {
        if (enter == 1) {
            // Only uids not already in mFrozenUidList come back, so a repeated enter applies the
            // policy to newly frozen uids only.
            int[] uids = updateFrozenUidsList();
            // With no new uids nothing is applied, and mIsFrozenMode keeps its previous value.
            if(uids.length > 0) {
                NetdExecutor.doDesSocketForUid(FW_TYPE_FROZEN, uids, false);
                mIsFrozenMode = true;
            }
        } else {
            if (mIsFrozenMode) {
                NetdExecutor.doRestoreSockForUid(FW_TYPE_FROZEN);
                mFrozenUidList.clear();
                mTmpUidList.clear();
                mIsFrozenMode = false;
            }
        }
        Log.e(TAG, ": handle frozen mode change");
    }

    private boolean isInstalledCtsApps() {
        boolean isExists = false;
        // Matches a substring of each installed package name and stops at the first hit.
        final List<PackageInfo> appList = mContext.getPackageManager().getInstalledPackages(0);

        if (appList != null && !appList.isEmpty()) {
            for (PackageInfo info : appList) {
                if (info != null && info.packageName != null
                        && info.packageName.contains("com.android.cts.net")) {
                    isExists = true;
                    break;
                }
            }
        }

        return isExists;
    }

    private void registerToScenario() {
        if(mRegisterToScenario) {
            return;
        }
        mScenarioChangedListener = new ScenarioChangedListener();
        mScenarioChangedCallback = new PowerKeeperInterface.ScenarioChangedCallback(mHandler, mScenarioChangedListener);
        mFrozenModeScenario.registerScenarioChangedListener(mScenarioChangedCallback);
        mDozeModeScenario.registerScenarioChangedListener(mScenarioChangedCallback);
        mRegisterToScenario = true;
    }

    private void unRegisterToScenario() {
        if(!mRegisterToScenario) {
            return;
        }

        mFrozenModeScenario.unregisterScenarioChangedListener(mScenarioChangedCallback);
        mDozeModeScenario.unregisterScenarioChangedListener(mScenarioChangedCallback);
        mRegisterToScenario = false;
    }

    private int[] updateDeviceIdleWhiteList() {
        int[] whiteListTotal = new int[0];
        try {
            whiteListTotal = mDeviceIdleController.getAppIdWhitelist();
            mWhiteListUid.clear();
            if(whiteListTotal.length > 0) {
                for(int uid : whiteListTotal) {
                    mWhiteListUid.add(uid);
                }
            }
        } catch (RemoteException ignore) {
        }
        return whiteListTotal;
    }

    // Returns the newly frozen uids, excluding message apps; empty while the screen is on
    private int[] updateFrozenUidsList() {
        try {
            boolean screenOn = mPowerManager.isScreenOn();
            if (!screenOn) {
                // Looked up on each call; if the service is missing, no uids are returned.
                IGreezeManager mGreezeService = (IGreezeManager.Stub.asInterface(ServiceManager.getService("greezer")));
                if(mGreezeService == null) {
                    return new int[0];
                }
                int[] frozenUids = mGreezeService.getFrozenUids(1);
                // Cleared only after the frozen uids were fetched; if getFrozenUids throws, the
                // previous call's uids are returned again.
                mTmpUidList.clear();
                if (frozenUids.length > 0) {
                    // Example: with mFrozenUidList {10100} and frozen uids [10100, 10200, 10300],
                    // where 10300 maps to a package in MilletPolicy.MESSAGE_APPS, mFrozenUidList
                    // becomes {10100, 10200} and the method returns [10200].
                    for(int uid : frozenUids) {
                        String pkg = MilletUidObserver.getPkgNameByUid(uid);
                        //do not add message apps
                        if(!MilletPolicy.MESSAGE_APPS.contains(pkg) && !mFrozenUidList.contains(uid)) {
                            mFrozenUidList.add(uid);
                            mTmpUidList.add(uid);
                        }
                    }
                }
            } else {
                return new int[0];
            }
        } catch (RemoteException e) {
        }

        Log.e(TAG, ": updateFrozenUidsList");

        return mTmpUidList.stream().mapToInt(Integer::valueOf).toArray();
    }

    @Override
    public void onDisable() {
        Log.d(TAG, ": onDisable");
        if(mRegistered) {
            unRegisterToScenario();
            mRegistered = false;
            mContext.unregisterReceiver(mBroadcastReceiver);
            mIsCtsFlag = false;
        }
    }

    @Override
    public void onEnable() {
        Log.d(TAG, ": onEnable");
        // Both services are looked up on every enable, before the mRegistered check, because the
        // message handlers use them.
        mDeviceIdleController = IDeviceIdleController.Stub.asInterface(ServiceManager.getService(Context.DEVICE_IDLE_CONTROLLER));
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if(!mRegistered) {
            mFrozenModeScenario = MultiScenarioBackGroundService.getFrozenModeScenario();
            mDozeModeScenario = MultiScenarioBackGroundService.getDozeModeScenario();
            registerToScenario();
            mRegistered = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            // The same receiver is registered once per filter; the single unregisterReceiver in
            // onDisable removes both registrations.
            mContext.registerReceiver(mBroadcastReceiver, filter);
            IntentFilter pkgFilter = new IntentFilter(android.content.Intent.ACTION_PACKAGE_ADDED);
            pkgFilter.addDataScheme("package");
            mContext.registerReceiver(mBroadcastReceiver, pkgFilter);
            // Checked after the receiver is registered, so a package installed in between is
            // caught either by this scan or by the broadcast.
            mIsCtsFlag = isInstalledCtsApps();
        }
    }

    @Override
    public void onHandleMessage (Message message){
        Log.d(TAG, ": onHandleMessage");
        switch(message.what) {
            case PowerConstants.MSG_DOZE_MODE_CHANGE:
                handleDozeModeChange(message.arg1);
                break;
            case PowerConstants.MSG_FROZEN_MODE_CHANGE:
                handleFrozenModeChange(message.arg1);
                break;
            default:
                break;
        }
    }
}
