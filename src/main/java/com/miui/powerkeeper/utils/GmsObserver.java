/*
 * Restricts a configurable set of GMS packages while Google is reported unreachable and lifts the
 * restrictions when it becomes reachable again or the "gms_control" switch is turned off. onCreate
 * posts init and checkReady to the mHandler thread; cloud changes arrive through mFunctionListener
 * as MSG_UPDATE_CLOUD and reachability reports through mFeedBackGoogleNetworkListener into
 * onGoogleReachabilityChanged. That method changes wakelocks, sync and backup directly, and posts
 * MSG_UPDATE_GMS_STATE so the firewall chain, DNS blocker and alarm policies are changed on the
 * handler thread before StatusCallbacks are told. The network and alarm part stays a no-op until
 * initGmsControl has found the GMS uid and set mGmsControlInited.
 */
package com.miui.powerkeeper.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.backup.IBackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncAdapterType;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.LocalLog;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.FeedBackManager;
import com.miui.powerkeeper.IWakelockManager;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.feedbackcontrol.IFeedbackControl;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.UserConfigure;
import com.miui.powerkeeper.provider.UserConfigureHelper;
import com.miui.whetstone.AlarmPolicy;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.os.Build;

/**
 * Observe and control GMS.
 *
 * When Google is unreachable, the network, alarms, wakelocks, sync and backup
 * of GMS apps are restricted; they are released again once Google is reachable
 * or the control is turned off.
 */

public class GmsObserver {
    private static final String TAG = "PowerKeeper.GMS";
    /**
     * Always true, so every debug-guarded log line is printed.
     */
    private static final boolean debug = true;
    /**
     * Used both as a package name and as input to ComponentName.unflattenFromString in
     * setGmsBackupEnableState.
     */
    private static final String GMS_BACKUP_PKG = "com.google.android.backuptransport";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final int MSG_UPDATE_CLOUD = 0;
    private static final int MSG_UPDATE_GMS_STATE = 1;
    /**
     * Fixed core package list, used for the installed and enabled checks and as the fallback
     * contents of mGmsApps when the cloud gives no parameters.
     */
    private final String[] mGmsCoreApps = {
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.gsf.login",
            "com.android.vending",
    };
    /**
     * Working package list taken from the cloud parameters; the update paths lock on this set
     * before reading or replacing it.
     */
    private final Set<String> mGmsApps = new HashSet<>();

    private IBackupManager mBackupManager;
    /**
     * Set together with mBackupStatusChanged once setGoogleBackup has changed the system backup
     * flag, so a second call does nothing until restoreGoogleBackup clears it.
     */
    private boolean mBackupSet;
    /**
     * True only after setGoogleBackup actually flipped the system backup flag, so
     * restoreGoogleBackup leaves a flag the user had already set alone.
     */
    private boolean mBackupStatusChanged;
    private CloudFunctionConfig mCloudFunctionConfig;

    private Context mContext;
    /**
     * Value of the "gms_control" switch; while false the package receiver ignores broadcasts and
     * checkReady does nothing.
     */
    private boolean mEnableGms;
    private PowerKeeperInterface.FeedBackCallback mFeedBackCallback;
    private IFeedbackControl mFeedBackControl;
    /**
     * True when at least one core app is enabled; feedback is only requested while this and
     * mGmsInstalled hold.
     */
    private boolean mGmsAppEnabled;
    /**
     * Gms Application function enabled or not
     */
    private boolean mGmsControlEnabled;

    /**
     * Cached by isGmsControlEnabled so GmsControlObserver can check getId() after reloading it.
     */
    private UserConfigureHelper mGmsUserConfigure;
    /**
     * Set only when initGmsControl found a valid GMS uid and set up the chain; updateGmsState does
     * nothing until then, and disableGms clears it.
     */
    private boolean mGmsControlInited = false;
    private boolean mGmsInstalled;
    private final List<StatusCallback> mCallbacks = new ArrayList<>();

    /**
     * Last state applied by updateGmsState, replayed to callbacks that register later and read by
     * GmsControlObserver.
     */
    private boolean mGmsBlocked;
    /**
     * -1 when the package cannot be found, in which case no chain is set up and callbacks get no
     * replay.
     */
    private int mGmsUid;
    private boolean mLastGoogleReachable;
    /**
     * Separates "no report yet" from "last report was unreachable", so the first report is never
     * dropped as a duplicate.
     */
    private boolean mLastGoogleReachableUsed;

    /**
     * LocalLog keeps only the newest entries, 50 here and 256 below, for dump.
     */
    private LocalLog mReachabilityHistoryLog;
    private LocalLog mWakelockBlockHistoryLog;
    /**
     * The switch defaults to on except on international builds.
     */
    private boolean defaultState = !Build.IS_INTERNATIONAL_BUILD;

    /**
     * Only sets up the logs and looks up the GMS uid; settings, receivers and listeners are set up
     * later, by onCreate.
     */
    public GmsObserver(Context context) {
        if (debug)
            Log.d(TAG, "gms observer created");
        mReachabilityHistoryLog = new LocalLog(50);
        mWakelockBlockHistoryLog = new LocalLog(256);
        mContext = context;
        mGmsUid = PackageUtil.getUidByPackageName(mContext, "com.google.android.gms");
        mGmsBlocked = false;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With the control off, package changes are ignored; checkReady reads the installed
            // and enabled state again when the control is turned back on.
            if (!mEnableGms)
                return;
            String action = intent.getAction();
            if (debug)
                Log.d(TAG, "receive: " + action);
            String packageName = null;
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                try {
                    // A missing data Uri throws here; packageName stays null and isGmsApp then
                    // returns false.
                    packageName = intent.getData().getSchemeSpecificPart();
                } catch (Exception e) {
                    //
                }
                if (isGmsApp(packageName)) {
                    Log.d(TAG, packageName + " installed");
                    // The first GMS install runs the full checkReady path through
                    // updateGmsInstalled; when GMS was already known installed, only the enabled
                    // state is raised.
                    if (!mGmsInstalled) {
                        updateGmsInstalled(true);
                    } else if (!mGmsAppEnabled) {
                        updateGmsEnabled(true);
                    }
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // -1 stays the sentinel when the broadcast carries no uid, so no wakelock block is
                // released.
                int uid = -1;
                try {
                    packageName = intent.getData().getSchemeSpecificPart();
                    uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                } catch (Exception e) {
                    //
                }
                if (isGmsApp(packageName)) {
                    Log.d(TAG, packageName + " uninstalled");
                    // if app uninstalled, release the wakelock block of its uid.
                    if (uid != -1) {
                        updateWakelockBlockedUid(uid, false);
                    }
                    // Marks GMS uninstalled only when no core or listed app remains; otherwise it
                    // checks whether any core app is still enabled.
                    if (!isGmsAppInstalled()) {
                        updateGmsInstalled(false);
                    } else if (!isGmsCoreAppEnabled()) {
                        updateGmsEnabled(false);
                    }
                }
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                Uri data = intent.getData();
                if (data != null) {
                    packageName = data.getSchemeSpecificPart();
                }
                Log.d(TAG, "pkgName: " + packageName);
                // Only core apps matter here, and the check spans all of them: disabling one while
                // another stays enabled keeps the state enabled.
                for (String app : mGmsCoreApps) {
                    if (app.equals(packageName)) {
                        if (isGmsCoreAppEnabled()) {
                            updateGmsEnabled(true);
                        } else {
                            updateGmsEnabled(false);
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Runs on the shared PowerKeeperManager thread, which serialises init, cloud updates and GMS
     * state changes.
     */
    private Handler mHandler = new Handler(PowerKeeperManager.getThread().getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_CLOUD:
                    onCloudUpdated();
                    break;
                case MSG_UPDATE_GMS_STATE:
                    // obj is the Boolean boxed in onGoogleReachabilityChanged.
                    boolean blocked = ((Boolean) msg.obj).booleanValue();
                    updateGmsState(blocked);
                    break;
                default:
                    break;
            }
        }
    };
    private CloudFunctionConfig.ICloudFunctionListener mFunctionListener = new CloudFunctionConfig.ICloudFunctionListener() {
        @Override
        public void onCloudFunctionUpdated() {
            // Moves the cloud update onto the handler thread instead of running it on the caller's
            // thread.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CLOUD));
        }
    };

    private PowerKeeperInterface.IFeedBackGoogleNetworkListener mFeedBackGoogleNetworkListener = new PowerKeeperInterface.IFeedBackGoogleNetworkListener() {

        @Override
        public void googleNetworkConnected() {
            onGoogleReachabilityChanged(true);
        }

        @Override
        public void googleNetworkDisconnect() {
            onGoogleReachabilityChanged(false);
        }
    };
    private GmsControlObserver mGmsControlObserver;

    /**
     * Needs both the switch on and a feedback control from onCreate. It registers the receiver,
     * reads the installed and enabled state, sets up control, and requests feedback only when GMS
     * is both installed and enabled.
     */
    private void checkReady() {
        if (!mEnableGms || mFeedBackControl == null) {
            return;
        }

        registerPackageReceiver();
        mGmsInstalled = isGmsAppInstalled();
        mGmsAppEnabled = isGmsCoreAppEnabled();
        // Must follow the mGmsInstalled read above, since initGmsControl does nothing while it is
        // false.
        initGmsControl();
        if (mGmsInstalled && mGmsAppEnabled) {
            startGetFeedback();
        }
    }

    /**
     * Undoes every restriction: unblocks wakelocks, unblocks network and alarms, restores backup,
     * then stops feedback and listeners. mGmsControlInited is cleared last because
     * updateGmsState(false) above returns early without it; the next enable sets up the observer
     * and chain again.
     */
    private void disableGms() {
        updateGoogleReletivesWakelock(false);
        updateGmsState(false);
        updateGoogleBackup(true);
        stopGetFeedback();
        unRegisterPackageReceiver();
        if (mGmsControlObserver != null)
            mContext.getContentResolver().unregisterContentObserver(mGmsControlObserver);
        mGmsControlInited = false;

    }

    private void enableGms() {
        checkReady();
    }

    /**
     * Used only to make the debug log after a backup state change readable.
     */
    private String enabledSettingToString(int state) {
        switch (state) {
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return "disabled";
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return "enabled";
            default:
                return "unknown";
        }
    }

    /**
     * Runs once on the handler thread from onCreate. It resets the backup and reachability flags,
     * reads the switch, loads the app list and registers for Google reachability reports.
     */
    private void init() {
        mBackupStatusChanged = false;
        mBackupSet = false;
        mBackupManager = IBackupManager.Stub.asInterface(ServiceManager.getService("backup"));
        //init reachability
        mLastGoogleReachable = false;
        mLastGoogleReachableUsed = false;

        mEnableGms = SimpleSettings.Misc.getBoolean(mContext, "gms_control", defaultState);
        updateGmsApps(mEnableGms);
        Log.d(TAG, "init: gms control enabled: " + mEnableGms);

        // Only the fourth listener slot is filled, so this callback receives just the Google
        // network events.
        mFeedBackCallback = new PowerKeeperInterface.FeedBackCallback(null, null, null, mFeedBackGoogleNetworkListener);
        FeedBackManager.getInstance(mContext).registerFeedBackListener(mFeedBackCallback);
    }

    /**
     * Runs only while control is on, not yet set up and GMS is installed. It refreshes the uid,
     * starts observing UserConfigure changes and installs the REJECT chain for that uid; with uid
     * -1 the flag stays false, so updateGmsState stays a no-op and a later call tries again.
     */
    private void initGmsControl() {
        if (mEnableGms && !mGmsControlInited && mGmsInstalled) {
            mGmsUid = PackageUtil.getUidByPackageName(mContext, "com.google.android.gms");
            mGmsControlObserver = new GmsControlObserver(mHandler);
            mGmsControlEnabled = isGmsControlEnabled();
            mContext.getContentResolver().registerContentObserver(UserConfigure.CONTENT_URI, true,
                    mGmsControlObserver);
            if (mGmsUid != -1) {
                NetdExecutor.initGmsChain(NetdExecutor.CHAIN_GMS_WALL, mGmsUid, "REJECT");
                mGmsControlInited = true;
            }
        }
    }

    // check if app is in our gms package list
    private boolean isGmsApp(String packageName) {
        // null comes from failed broadcast parsing and counts as not a GMS app.
        if (packageName != null) {
            synchronized (mGmsApps) {
                if (mGmsApps.contains(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any core app or any listed app is installed; the core list is checked first, without
     * the lock.
     */
    private boolean isGmsAppInstalled() {
        for (String gmsCoreApp : mGmsCoreApps) {
            if (PackageUtil.checkPackageInstalled(mContext, gmsCoreApp)) {
                return true;
            }
        }
        synchronized (mGmsApps) {
            for (String gmsApp : mGmsApps) {
                if (PackageUtil.checkPackageInstalled(mContext, gmsApp)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * GMS control counts as enabled unless the background setting of "com.android.vending" is
     * exactly "noRestrict".
     */
    private boolean isGmsControlEnabled() {
        mGmsUserConfigure = UserConfigureHelper.getUserConfigureHelperByPkg(mContext, "com.android.vending");
        return !mGmsUserConfigure.getBgControl().equals("noRestrict");
    }

    /**
     * Stops at the first enabled core app, so the result is true if any core app is enabled.
     */
    private boolean isGmsCoreAppEnabled() {
        boolean enabled = false;
        for (String app : mGmsCoreApps) {
            enabled = PackageUtil.checkPackageEnabled(mContext, app);
            if (enabled) {
                break;
            }
        }
        return enabled;
    }

    private void registerPackageReceiver() {
        if (!mEnableGms)
            return;

        if (debug)
            Log.d(TAG, "register package receiver");

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        mContext.registerReceiver(mReceiver, packageFilter);
    }

    /**
     * Flips whatever flag is current instead of storing the old value: if setGoogleBackup turned
     * backup from true to false, this reads false and writes true. On RemoteException both flags
     * stay set, so a later call tries again.
     */
    private void restoreGoogleBackup() {
        if (mBackupStatusChanged) {
            try {
                boolean originBackupEnabled = mBackupManager.isBackupEnabled();
                mBackupManager.setBackupEnabled(!originBackupEnabled);
                if (debug)
                    Log.d(TAG, "set google backup enabled = " + !originBackupEnabled);

                mBackupStatusChanged = false;
                mBackupSet = false;
            } catch (RemoteException e) {
                if (debug)
                    Log.d(TAG, "restore backup option failed");
            }
        }
    }

    private void setGmsBackupEnableState(int enabledSettingState) {
        IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        if (pm == null) {
            Log.d("TAG", "get PackageManger failed");
            return;
        }
        // GMS_BACKUP_PKG contains no '/', so unflattenFromString yields null and the package-level
        // setting below is used.
        ComponentName compName = ComponentName.unflattenFromString(GMS_BACKUP_PKG);
        try {
            if (compName == null) {
                pm.setApplicationEnabledSetting(GMS_BACKUP_PKG,
                        enabledSettingState, 0, 0, "GmsObserver:" + Process.myUid());
                if (debug)
                    Log.d(TAG, "Package " + GMS_BACKUP_PKG + " new state: " + enabledSettingToString(
                            pm.getApplicationEnabledSetting(GMS_BACKUP_PKG, 0)));
            } else {
                pm.setComponentEnabledSetting(compName, enabledSettingState, 0, 0);
                if (debug)
                    Log.d(TAG, "Component " + compName.toShortString() + " new state: " + enabledSettingToString(
                            pm.getComponentEnabledSetting(compName, 0)));
            }
        } catch (RemoteException e) {
            //
        } catch (IllegalArgumentException e) {
            //
        }
    }

    /**
     * Writes only when the current flag differs: if backup is already off, no flags are set and a
     * later restore leaves it off.
     */
    private void setGoogleBackup(boolean enabled) {
        if (!mBackupSet) {
            try {
                boolean originBackupEnabled = mBackupManager.isBackupEnabled();
                if (originBackupEnabled != enabled) {
                    mBackupManager.setBackupEnabled(enabled);
                    mBackupStatusChanged = true;
                    mBackupSet = true;
                    if (debug)
                        Log.d(TAG, "set google backup enabled = " + enabled);
                }
            } catch (RemoteException e) {
                if (debug)
                    Log.d(TAG, "set backup option failed");
            }
        }
    }

    /**
     * Sets bit 0x200 and keeps the other bits, e.g. 0x005 becomes 0x205; stopGetFeedback clears
     * only that bit, taking 0x205 back to 0x005.
     */
    private void startGetFeedback() {
        if (mFeedBackControl != null) {
            Log.d(TAG, "request feedback for gms");
            try {
                int controlFeature = mFeedBackControl.getControlFeature();
                controlFeature = controlFeature | 0x200;
                mFeedBackControl.setControlFeature(controlFeature);
            } catch (RemoteException e) {
                Log.e(TAG, "error: " + e);
            }
        }
    }

    private void stopGetFeedback() {
        if (mFeedBackControl != null) {
            Log.d(TAG, "stop feedback for gms");
            try {
                int controlFeature = mFeedBackControl.getControlFeature();
                controlFeature = controlFeature & ~(0x200);
                mFeedBackControl.setControlFeature(controlFeature);
            } catch (RemoteException e) {
                Log.e(TAG, "error: " + e);
            }
        }
    }

    private void unRegisterPackageReceiver() {
        Log.d(TAG, "un-register package receiver");
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Builds one policy per listed app for its uid in the current user map, plus the same app in
     * user 10 and user 999; apps missing from the map are skipped. A blocked state passes an empty
     * array and an unblocked state passes null.
     */
    private void updateGmsAlarm(boolean blocked) {
        Map<String, Integer> pkgUids;
        pkgUids = PowerKeeperManager.getInstance().getPackageUidsMap(mContext.getUserId());
        ArrayList<AlarmPolicy> alarmPolicyList = new ArrayList<>();
        String[] blacklist = null;
        if (blocked) {
            blacklist = new String[]{};
        }

        synchronized (mGmsApps) {
            for (String gmsApp : mGmsApps) {
                Integer uid = pkgUids.get(gmsApp);
                if (uid == null) {
                    continue;
                }
                alarmPolicyList.add(new AlarmPolicy(uid, blacklist));
                // UserHandle.getUid(user, appId) is user * 100000 + appId, so uid 10150 gives
                // 1010150 here and 99910150 below.
                int secondUid = UserHandle.getUid(10, uid);
                alarmPolicyList.add(new AlarmPolicy(secondUid, blacklist));
                int spaceXUid = UserHandle.getUid(999, uid);
                alarmPolicyList.add(new AlarmPolicy(spaceXUid, blacklist));
            }
        }
        PowerKeeperManager.getInstance().getAlarmController().setAppsAlarmState(alarmPolicyList);
    }

    /**
     * Does nothing while disabled, so the list keeps its previous contents; otherwise it replaces
     * the list with the comma-separated cloud parameters, or with the core list when they are
     * empty.
     */
    private void updateGmsApps(boolean enabled) {
        if (!enabled) {
            return;
        }

        String parameters = CloudFunctionConfig.getFunctionParameters(mContext, "gms_control", "");
        Log.d(TAG, "params updated");

        try {
            synchronized (mGmsApps) {
                mGmsApps.clear();
                if (TextUtils.isEmpty(parameters)) {
                    mGmsApps.addAll(Arrays.asList(mGmsCoreApps));
                } else {
                    mGmsApps.addAll(Arrays.asList(parameters.split(",")));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error to parse para:" + parameters + ": " + e);
        }
    }

    private void updateGmsEnabled(boolean enabled) {
        Log.d(TAG, "update GMS enabled:" + enabled);
        // Repeated values are ignored; starting feedback also needs the switch on, while stopping
        // it always runs.
        if (mGmsAppEnabled == enabled) {
            return;
        }
        mGmsAppEnabled = enabled;
        if (enabled) {
            if (mEnableGms) {
                startGetFeedback();
            }
        } else {
            stopGetFeedback();
        }
    }

    /**
     * An install goes through checkReady, which may start feedback; an uninstall only stops
     * feedback and lifts no existing blocks.
     */
    private void updateGmsInstalled(boolean installed) {
        Log.d(TAG, "GMS installed:" + installed);
        mGmsInstalled = installed;
        if (installed) {
            checkReady();
        } else {
            stopGetFeedback();
        }
    }

    /**
     * reject all gms APP's network while blocked
     */
    private void updateGmsNetWork(boolean blocked) {
        // Both the chain and the DNS blocker are keyed by the GMS uid alone.
        NetdExecutor.setGmsChainState(NetdExecutor.CHAIN_GMS_WALL, blocked);
        NetdExecutor.setGmsDnsBlockerState(mGmsUid, blocked);
    }

    /**
     * Unblocking always runs once control is set up, so a block survives the user turning control
     * off only until this is called with false. Blocking also needs the user setting on. Callbacks
     * are then notified with the uid and new state.
     */
    private void updateGmsState(boolean blocked) {
        if (!mGmsControlInited) {
            return;
        }
        // we maybe block a gms when google is unreachable.
        // and we NEED un-block it, if user disabled gms control.
        if (!mGmsControlEnabled && blocked) {
            return;
        }
        mGmsBlocked = blocked;
        updateGmsNetWork(blocked);
        updateGmsAlarm(blocked);
        synchronized (mCallbacks) {
            for (StatusCallback statusCallback : mCallbacks) {
                statusCallback.onGmsStatusChanged(mGmsUid, blocked);
            }
        }
    }

    /**
     * Reachable enables the backup package and restores the system flag; unreachable disables the
     * package and turns backup off.
     */
    private void updateGoogleBackup(boolean backup) {
        if (backup) {
            setGmsBackupEnableState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            restoreGoogleBackup();
        } else {
            setGmsBackupEnableState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            setGoogleBackup(false);
        }
    }

    /**
     * Cancels the sync of all google accounts when Google is unreachable.
     */
    private void updateGoogleSync(boolean backup) {
        // Cancels sync for every adapter of the Google account type, for each Google account;
        // nothing here starts sync again when Google is reachable.
        if (!backup) {
            if (debug)
                Log.d(TAG, "cancel sync of google accounts");

            Account[] accounts = AccountManager.get(mContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            SyncAdapterType[] adapters = ContentResolver.getSyncAdapterTypes();
            for (Account account : accounts) {
                for (SyncAdapterType adapter : adapters) {
                    if (adapter.accountType.equals(GOOGLE_ACCOUNT_TYPE)) {
                        ContentResolver.cancelSync(account, adapter.authority);
                    }
                }
            }
        }
    }

    /**
     * Applies one block state to each listed app's uid and to the derived uids in users 10 and
     * 999, using the same arithmetic as updateGmsAlarm; apps with uid -1 are skipped.
     */
    private void updateGoogleReletivesWakelock(boolean isBlocked) {
        Log.d(TAG, "updateGoogleReletivesWakelock: isBlocked = " + isBlocked);
        synchronized (mGmsApps) {
            for (String app : mGmsApps) {
                int uid = PackageUtil.getUidByPackageName(mContext, app);
                if (uid != -1) {
                    Log.d(TAG, "uid = " + uid + " for " + app);
                    updateWakelockBlockedUid(uid, isBlocked);

                    int secondUid = UserHandle.getUid(10, uid);
                    Log.d(TAG, "secondUid = " + secondUid + " for " + app);
                    updateWakelockBlockedUid(secondUid, isBlocked);
                    int spaceXUid = UserHandle.getUid(999, uid);
                    Log.d(TAG, "spaceXUid = " + spaceXUid + " for " + app);
                    updateWakelockBlockedUid(spaceXUid, isBlocked);
                }
            }
        }
    }

    /**
     * Each block is tagged with this class's ComponentName; a null manager skips both the call and
     * the history entry, and a RemoteException is only logged.
     */
    private void updateWakelockBlockedUid(int uid, boolean isBlocked) {
        try {
            IWakelockManager wakelockManager = PowerKeeperManager.getInstance(mContext).getWakelockManagerInterface();
            if (wakelockManager == null) {
                Log.d(TAG, "wakelockManagerInterface is null");
            } else {
                wakelockManager.setWakelockBlock(isBlocked, new ComponentName(mContext, GmsObserver.class), uid, null);
                Log.d(TAG, "updateWakelockBlockedUid, uid = " + uid + ", isBlocked = " + isBlocked);
                mWakelockBlockHistoryLog.log(TAG + ": uid = " + uid + ", isBlocked = " + isBlocked);
            }

        } catch (RemoteException e) {
            Log.e(TAG, "mWakelockManager work abnormal");
        }
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        IndentingPrintWriter ipw = new IndentingPrintWriter(pw, "  ");
        ipw.println("#######dump GMS Observer#######");
        ipw.increaseIndent();
        ipw.println("Gms observer is enabled: " + mEnableGms);
        ipw.println("Gms application control enabled: " + mGmsControlEnabled);
        ipw.println("Google Reachability History:");
        ipw.increaseIndent();
        mReachabilityHistoryLog.dump(fd, ipw, args);
        ipw.decreaseIndent();
        ipw.println("Gms wakelock block History:");
        ipw.increaseIndent();
        mWakelockBlockHistoryLog.dump(fd, ipw, args);
        ipw.decreaseIndent();
        ipw.println("Gms Apps List from Cloud:");
        ipw.increaseIndent();
        for (String app : mGmsApps) {
            // Strips newlines so each list entry prints on a single line.
            ipw.println(app.replace("\n", ""));
        }
        ipw.decreaseIndent();
        ipw.decreaseIndent();
        ipw.println("end#######dump GMS Observer#######end");
    }

    /**
     * Reloads the app list even when the switch is unchanged (while enabled), then enables or
     * disables control only when the switch flips.
     */
    public void onCloudUpdated() {
        boolean enabled = SimpleSettings.Misc.getBoolean(mContext, "gms_control", defaultState);
        Log.d(TAG, "gms control enabled: " + enabled);

        updateGmsApps(enabled);
        if (mEnableGms == enabled) {
            Log.d(TAG, "gms control not change");
            return;
        }

        mEnableGms = enabled;
        if (enabled) {
            enableGms();
        } else {
            disableGms();
        }
    }

    /**
     * Stores the feedback control at once and posts the rest, so init, checkReady and the cloud
     * listener registration run in that order on the handler thread. Until init runs, mEnableGms
     * is false and package broadcasts are ignored.
     */
    public void onCreate(IFeedbackControl feedbackControl) {
        mFeedBackControl = feedbackControl;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                init();
                checkReady();
                mCloudFunctionConfig = CloudFunctionConfig.getInstance();
                mCloudFunctionConfig.registerCloudFunctionConfig(mFunctionListener);
            }
        });
    }

    /**
     * Drops repeated reports: false, false, true blocks once and unblocks once. Wakelocks, sync
     * and backup change on the caller's thread, while network and alarms change later on the
     * handler thread. The switch is not checked here; the network part is gated by
     * mGmsControlInited.
     */
    public void onGoogleReachabilityChanged(boolean reachable) {
        if (debug)
            Log.d(TAG, "onGoogleReachabilityChanged :" + reachable);

        if (mLastGoogleReachableUsed && mLastGoogleReachable == reachable) {
            return;
        }
        mLastGoogleReachableUsed = true;
        mLastGoogleReachable = reachable;

        boolean blocked = !reachable;
        mReachabilityHistoryLog.log(TAG + ": reach --> " + reachable);
        updateGoogleReletivesWakelock(blocked);
        Message.obtain(mHandler, MSG_UPDATE_GMS_STATE, Boolean.valueOf(blocked)).sendToTarget();
        updateGoogleSync(reachable);
        updateGoogleBackup(reachable);
    }

    /**
     * Ignores null and duplicate callbacks. The current blocked state is replayed while holding
     * the lock, and only when the uid is known and GMS is blocked.
     */
    public void registerGmsStatusCallback(StatusCallback statusCallback) {
        if (statusCallback == null)
            return;

        synchronized (mCallbacks) {
            if (mCallbacks.contains(statusCallback)) {
                Log.d(TAG, "gms StatusCallback already registered");
                return;
            }
            mCallbacks.add(statusCallback);
            if (mGmsUid == -1) {
                return;
            }
            //if the gms is blocked, notify the new callback.
            if (mGmsBlocked) {
                statusCallback.onGmsStatusChanged(mGmsUid, true);
            }
        }
    }

    public void unregisterGmsStatusCallback(StatusCallback statusCallback) {
        if (statusCallback == null)
            return;

        synchronized (mCallbacks) {
            mCallbacks.remove(statusCallback);
            // Every unregistered callback is told that GMS is unblocked, even one that was never
            // registered, so it can drop any restriction it applied.
            statusCallback.onGmsStatusChanged(mGmsUid, false);
        }
    }

    public interface StatusCallback {
        void onGmsStatusChanged(int uid, boolean blocked);
    }

    /**
     * Built with mHandler, so its callbacks run on the same thread as the other state changes.
     */
    private class GmsControlObserver extends ContentObserver {

        public GmsControlObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Matches the UserConfigure URI and anything under it, since registration covers
            // descendants.
            if (uri.toString().contains(UserConfigure.CONTENT_URI.toString())) {
                boolean gmsControlEnabled = isGmsControlEnabled();
                // getId() of -1 means no stored configuration; the cached flag is then left
                // unchanged.
                if (mGmsUserConfigure.getId() == -1) {
                    return;
                }

                if (gmsControlEnabled == mGmsControlEnabled) {
                    return;
                }

                mGmsControlEnabled = gmsControlEnabled;
                // Turning control off while blocked lifts the block; turning it on while the last
                // report said unreachable applies the block, with no wait for a new report.
                if (!mGmsControlEnabled && mGmsBlocked) {
                    updateGmsState(false);
                } else if (mLastGoogleReachableUsed && !mLastGoogleReachable) {
                    updateGmsState(true);
                }
            }
        }
    }
}
