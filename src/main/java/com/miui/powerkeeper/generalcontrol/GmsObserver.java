/*
 * Tracks a cloud-configured set of gms package names and reacts to Google reachability events. The
 * constructor reads the gms_control switch and package list, then registers a feedback listener
 * whose connect and disconnect callbacks drive onGoogleReachabilityChanged. When control is on,
 * install and removal broadcasts start or stop the 0x200 feedback feature. When Google is
 * unreachable, it blocks wakelocks for the listed packages' uids, cancels Google-account syncs and
 * disables backup; when reachable, it undoes the wakelock and backup changes. Cloud updates are
 * posted to mHandler and handled by onCloudUpdated, which reloads the list and turns the whole
 * control on or off.
 */
package com.miui.powerkeeper.generalcontrol;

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
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.miui.powerkeeper.FeedBackManager;
import com.miui.powerkeeper.IWakelockManager;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.feedbackcontrol.IFeedbackControl;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * gms observer would do:
 * start/stop feedback accoding to gms install status
 * read gms relative apps from cloud
 * disable/enabled wakelocks and backup according to google reachability
 * </p>
 *
 */
public class GmsObserver {

    private static final String TAG = "PowerKeeper.GMS";

    private static final String FUN_GMS_CONTROL = "gms_control";
    private static final int MSG_UPDATE_CLOUD = 0;

    private static final boolean debug = true;

    /**
     * Raw set of package names split from the cloud parameter string. Every access in this class
     * synchronizes on the set itself.
     */
    private final Set mGmsApps = new HashSet();
    boolean mEnableGms;
    private boolean mGmsInstalled;
    private boolean mLastGoogleReachable;
    /**
     * Records that one event has been handled, so the first reachability event is always acted on
     * even when it equals the default false of mLastGoogleReachable.
     */
    private boolean mLastGoogleReachableUsed;

    private static final String GMS_BACKUP_PKG = "com.google.android.backuptransport";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private IBackupManager mBackupManager;
    /**
     * Marks that setGoogleBackup flipped the system backup setting, so restoreGoogleBackup knows
     * to flip it back. mBackupSet blocks a second flip until that restore runs.
     */
    private boolean mBackupStatusChanged;
    private boolean mBackupSet;

    private PowerKeeperInterface.FeedBackCallback mFeedBackCallback;
    private IFeedbackControl mFeedBackControl;
    private Context mContext;
    private CloudFunctionConfig mCloudFunctionConfig;

    public GmsObserver(Context context, IFeedbackControl f) {
        if (debug)
        Log.d(TAG, "gms observer created");
        mContext = context;
        mFeedBackControl = f;

        // init must run first, because checkReady returns early unless init has set mEnableGms
        // from the cloud switch.
        init();
        checkReady();
        mCloudFunctionConfig = CloudFunctionConfig.getInstance();
        mCloudFunctionConfig.registerCloudFunctionConfig(mFunctionListener);
    }

    private void init() {
        mBackupStatusChanged = false;
        mBackupSet = false;

        mBackupManager = IBackupManager.Stub.asInterface(
                ServiceManager.getService(Context.BACKUP_SERVICE));
        mLastGoogleReachable = false;
        mLastGoogleReachableUsed = false;

        // Defaults to false when the cloud has no gms_control value. The package set then stays
        // empty and checkReady does nothing.
        mEnableGms = CloudFunctionConfig.getFunctionEnabled(mContext, FUN_GMS_CONTROL, false);

        updateGmsApps(mEnableGms);

        if (debug)
        Log.d(TAG, "init: gms control enabled: " + mEnableGms);


        // Only the fourth slot, the Google network listener, is supplied; the other callbacks are
        // null.
        mFeedBackCallback = new PowerKeeperInterface.FeedBackCallback(null, null, null, mFeedBackGoogleNetworkListener);
        FeedBackManager feedBackManager = FeedBackManager.getInstance(mContext);
        feedBackManager.registerFeedBackListener(mFeedBackCallback);
    }

    private void startGetFeedback() {

        if (mFeedBackControl != null) {
            if (debug)
            Log.d(TAG, "request feedback for gms");

            try {
                // Read-modify-write of the feature mask that sets only bit 0x200 and keeps the
                // others. Example: a mask of 0x011 becomes 0x211.
                mFeedBackControl.setControlFeature(mFeedBackControl.getControlFeature() | 0x200);
            } catch (RemoteException e) {
                Log.e(TAG, "error: " + e);
            }
        }

    }

    private void stopGetFeedback() {
        if (mFeedBackControl != null) {
            if (debug)
            Log.d(TAG, "stop feedback for gms");
            try {
                // Clears only bit 0x200; for example, 0x211 becomes 0x011.
                mFeedBackControl.setControlFeature(mFeedBackControl.getControlFeature() & ~0x200);
            } catch (RemoteException e) {
                Log.e(TAG, "error: " + e);
            }
        }
    }


    final void updateGmsInstalled(boolean installed) {
        if (debug)
        Log.d(TAG, "GMS installed:" + installed);
        // An unchanged state returns early, so only a real transition calls checkReady or stops
        // feedback.
        if (mGmsInstalled == installed) {
            return;
        }

        mGmsInstalled = installed;
        if (mGmsInstalled) {
            // checkReady checks the listed packages again and starts feedback only if at least one
            // is installed.
            checkReady();
        } else {
            stopGetFeedback();
        }
    }


    public void onGoogleReachabilityChanged(boolean reachable) {
        if (debug)
        Log.d(TAG, "onGoogleReachabilityChanged :" + reachable);

        // Once a first event has been handled, later events that repeat the last value are
        // ignored.
        if (mLastGoogleReachableUsed && mLastGoogleReachable == reachable) {
            return;
        }

        mLastGoogleReachableUsed = true;
        mLastGoogleReachable = reachable;

        // Wakelocks are blocked when Google is unreachable, so this flag is the inverse of
        // reachable; sync and backup take reachable directly.
        updateGoogleReletivesWakelock(!reachable);
        updateGoogleSync(reachable);
        updateGoogleBackup(reachable);
    }

    private void checkReady() {
        // Does nothing when the cloud switch is off or when no feedback control was passed to the
        // constructor.
        if (!mEnableGms || mFeedBackControl == null) {
            return;
        }

        registerPackageReceiver();
        mGmsInstalled = isGmsAppInstalled();
        if (mGmsInstalled) {
            startGetFeedback();
        }
    }

    final boolean isGmsApp(String pkg) {
        // A null name, as left by a broadcast without data, counts as a non-gms package.
        if (pkg != null) {
            synchronized (mGmsApps) {
                if (mGmsApps.contains(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    final boolean isGmsAppInstalled() {

        synchronized (mGmsApps) {
            // Returns true at the first listed package that PackageUtil reports as installed; an
            // empty set gives false.
            for (Object pkg : mGmsApps) {
                if (PackageUtil.checkPackageInstalled(mContext, (String) pkg)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * if an app installed/uninstalled, we should take some operation
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The switch is checked on every broadcast, so events that arrive while control is off
            // do nothing.
            if (!mEnableGms)
                return;

            String action = intent.getAction();
            if (debug)
            Log.d(TAG, "receive: " + action);

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String pkg = null;
                try {
                    // A missing data Uri throws; the exception is swallowed, which leaves pkg null
                    // so isGmsApp returns false.
                    pkg = intent.getData().getSchemeSpecificPart();
                } catch (Exception e) {
                }
                if (isGmsApp(pkg)) {
                    if (debug)
                    Log.d(TAG, pkg + " installed");
                    updateGmsInstalled(true);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                String pkg = null;
                int uid = -1;
                try {
                    pkg = intent.getData().getSchemeSpecificPart();
                    // uid stays -1 if the extra is absent, and then no wakelock unblock is sent.
                    uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                } catch (Exception e) {
                }
                if (isGmsApp(pkg)) {
                    if (debug)
                    Log.d(TAG, pkg + " uninstalled");
                    if (uid != -1) {
                        // The removed package's uid is unblocked using the uid taken from the
                        // broadcast extra.
                        updateWakelockBlockedUid(uid, false);
                    }
                    // The installed state drops to false, stopping feedback, only when no listed
                    // package remains installed.
                    if (!isGmsAppInstalled()) {
                        updateGmsInstalled(false);
                    }

                }

            }
        }


    };

    private void registerPackageReceiver() {
        if (!mEnableGms)
            return;
        if (debug)
        Log.d(TAG, "register package receiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");

        mContext.registerReceiver(mReceiver, filter);
    }

    private void unRegisterPackageReceiver() {
        Log.d(TAG, "un-register package receiver");
        mContext.unregisterReceiver(mReceiver);
    }

    private void setGoogleBackup(boolean isEnabled) {
        // Only the first real change is applied until restoreGoogleBackup clears mBackupSet. If
        // the setting already equals isEnabled, nothing is recorded and a later restore does
        // nothing.
        if (!mBackupSet) {
            try {
                if (mBackupManager.isBackupEnabled() != isEnabled) {
                    mBackupManager.setBackupEnabled(isEnabled);
                    mBackupStatusChanged = true;
                    mBackupSet = true;
                    if (debug)
                    Log.d(TAG, "set google backup enabled = " + isEnabled);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "set backup option failed");
            }
        }
    }
    private void restoreGoogleBackup() {

        if (mBackupStatusChanged) {
            try {
                // Restore inverts the current setting instead of a saved value. For example, after
                // setGoogleBackup(false) turned backup off, reading false here writes true.
                boolean orginalEnabled = mBackupManager.isBackupEnabled();
                mBackupManager.setBackupEnabled(!orginalEnabled);
                if (debug)
                Log.d(TAG, "set google backup enabled = " + !orginalEnabled);
                mBackupStatusChanged = false;
                mBackupSet = false;

            } catch (RemoteException e) {
                Log.d(TAG, "restore backup option failed");
            }
        }
    }


    /**
     * when online, we ensure the related apps can work fine,
     * when without network, make related gms apps have weak functions
     * @param isBlocked whether the wakelocks of the gms apps are blocked
     */
    private void updateGoogleReletivesWakelock(boolean isBlocked) {
        if (debug)
        Log.d(TAG, "updateGoogleReletivesWakelock: isBlocked = " + isBlocked);

        synchronized (mGmsApps ) {
            Iterator it = mGmsApps.iterator();
            while (it.hasNext()) {
                String pkg = (String) it.next();
                // Packages whose uid lookup returns -1 are skipped; each other uid gets the same
                // block flag.
                int uid = PackageUtil.getUidByPackageName(mContext, pkg);
                if (uid != -1) {
                    if (debug)
                    Log.d(TAG, "uid = " + uid + " for " + pkg);
                    updateWakelockBlockedUid(uid, isBlocked);
                }
            }
        }
    }

    final void updateWakelockBlockedUid(int uid, boolean isBlocked) {

        try {
            PowerKeeperManager manager = PowerKeeperManager.getInstance(mContext);
            IWakelockManager mWakelockManager = manager.getWakelockManagerInterface();
            if (mWakelockManager == null) {
                Log.d(TAG, "wakelockManagerInterface is null");
            } else {
                // The block is tagged with this class's ComponentName and passes null as the last
                // argument.
                mWakelockManager.setWakelockBlock(isBlocked, new ComponentName(mContext, GmsObserver.class), uid, null);
                Log.d(TAG, "updateWakelockBlockedUid, uid = " + uid + ", isBlocked = " + isBlocked);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "mWakelockManager work abnormal");

        }
    }
    private void updateGoogleSync(boolean reachable) {
        // canel Sync when google is disconnected for all google accounts
        if (!reachable) {
            Log.d(TAG, "cancel sync of google accounts");
            AccountManager accountManager = AccountManager.get(mContext);
            Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();

            // Pairs every Google account with every sync adapter whose accountType is com.google
            // and cancels each pair's authority. Example: 2 accounts and 3 matching adapters give
            // 6 cancelSync calls.
            for (Account account : accounts) {
                for (SyncAdapterType syncAdapterType : syncAdapterTypes) {
                    if (syncAdapterType.accountType.equals(GOOGLE_ACCOUNT_TYPE)) {
                        ContentResolver.cancelSync(account, syncAdapterType.authority);
                    }
                }
            }
        }

    }
    private void updateGoogleBackup(boolean reachable) {
        // On reachable, the backup component is enabled before the backup setting is restored; on
        // unreachable, it is disabled before the setting is turned off.
        if (reachable) {
            // restore the backup settings
                setGmsBackupEnableState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            restoreGoogleBackup();

        } else {
            //disable google backup
                setGmsBackupEnableState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            setGoogleBackup(false);

        }
    }
    private void setGmsBackupEnableState(int newState) {

        IPackageManager pm = IPackageManager.Stub.asInterface(
                ServiceManager.getService("package"));
        if (pm == null) {
            Log.d(TAG, "get PackageManger failed");
            return;
        }

        // unflattenFromString needs a '/' separator. The constant is a bare package name, so
        // component is null and the package-wide branch runs.
        final ComponentName component = ComponentName.unflattenFromString(GMS_BACKUP_PKG);
        if (component == null) {
            try {
                // set the state of the package as a whole
                pm.setApplicationEnabledSetting(GMS_BACKUP_PKG, newState, 0, 0, "GmsObserver:" + Process.myUid());
                Log.d(TAG, "Package " + GMS_BACKUP_PKG + " new state: "
                                            + enabledSettingToString(pm.getApplicationEnabledSetting(GMS_BACKUP_PKG, 0)));
            } catch (RemoteException | IllegalArgumentException  e) {
                //do nothing
            }
        } else {
            try {
                pm.setComponentEnabledSetting(component,newState, 0, 0, "com.miui.powerkeeper");
                Log.d(TAG, "Component " + component.toShortString() + " new state: "
                                            + enabledSettingToString(pm.getComponentEnabledSetting(component, 0)));
            } catch (RemoteException | IllegalArgumentException e) {
                //do nothing
            }
        }
    }

    /**
     * Only ENABLED and DISABLED have names; DEFAULT and any other value print as unknown.
     */
    private String enabledSettingToString(int state) {
        String str = "unknown";
        switch (state) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                str = "enabled";
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                str = "disabled";
                break;
        }
        return str;
    }

    private void enableGms(){
        checkReady();
    }

    private void disableGms(){
        // Undoes the unreachable path: wakelocks are unblocked, the backup component is re-enabled
        // and the setting restored, then feedback stops and the package receiver is unregistered.
        updateGoogleReletivesWakelock(false);
        updateGoogleBackup(true);
        stopGetFeedback();

        unRegisterPackageReceiver();
    }

    public void onCloudUpdated() {
        boolean enable = CloudFunctionConfig.getFunctionEnabled(mContext, FUN_GMS_CONTROL, false);
        if (debug)
        Log.d(TAG, "gms control enabled: " + enable);

        // The package list is reloaded whenever the switch is on, even if its value has not
        // changed. Turning the switch off keeps the last list.
        updateGmsApps(enable);

        if (mEnableGms == enable) {
            if (debug)
            Log.d(TAG, "gms control not change");
            return;
        }

        mEnableGms = enable;
        if (mEnableGms) {
            enableGms();
        } else {
            disableGms();
        }
    }

    private void updateGmsApps(boolean enable) {
        if (enable) {
            // Entries are split on commas without trimming, so "a, b" yields "a" and " b".
            String params = CloudFunctionConfig.getFunctionParameters(mContext, FUN_GMS_CONTROL, "");
            Log.d(TAG, "params updated");
            try {
                synchronized (mGmsApps) {
                    // Clear and add happen under one lock, so a reader never sees a half-replaced
                    // set.
                    mGmsApps.clear();
                    mGmsApps.addAll(Arrays.asList(params.split(",")));
                }

            } catch (Exception e) {
                Log.e(TAG, "error to parse para:" + params + ": " + e);
            }

        }
    }


    private CloudFunctionConfig.ICloudFunctionListener mFunctionListener = new CloudFunctionConfig.ICloudFunctionListener() {
        @Override
        public void onCloudFunctionUpdated() {
            // The callback only posts MSG_UPDATE_CLOUD; onCloudUpdated then runs on mHandler's
            // thread.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CLOUD));
        }
    };


    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * constructs GmsObserver.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_CLOUD:
                    onCloudUpdated();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Maps disconnect to false and connect to true. Duplicate events are filtered in
     * onGoogleReachabilityChanged.
     */
    private PowerKeeperInterface.IFeedBackGoogleNetworkListener mFeedBackGoogleNetworkListener = new PowerKeeperInterface.IFeedBackGoogleNetworkListener() {
        @Override
        public void googleNetworkDisconnect() {
            onGoogleReachabilityChanged(false);
        }

        @Override
        public void googleNetworkConnected() {
            onGoogleReachabilityChanged(true);
        }
    };


}
