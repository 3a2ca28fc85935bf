/*
 * Drives the netd firewall standby chain and per-uid inactive flags from app idle rules and screen
 * state. onEnable seeds a per-uid cache from DeviceIdlePolicyHelper, registers for rule changes
 * and applies the current rules, then enableNetdControl reads the cloud delay and registers
 * screen, alarm, user-present and content observers. A non-negative cloud delay makes the chain
 * follow the screen: screen off schedules MSG_SCREEN_OFF_TIMEOUT after the delay, whose arrival
 * (or an alarm due past the deadline) enables the chain, and unlocking disables it. A negative
 * delay keeps the chain enabled. onDisable undoes these registrations, marks every cached uid
 * allowed and clears the cache, so it relies on a prior onEnable.
 */
package com.miui.powerkeeper.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.LocalLog;
import android.util.Slog;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.DeviceIdlePolicyHelper;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.provider.GlobalFeatureConfigure;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.utils.NetdExecutor;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class AppStandbyController extends Controller {

    private static final String TAG = "PowerKeeper.AppStandby";

    /**
     * Message codes posted to mHandler and dispatched in onHandleMessage.
     */
    private static final int MSG_POLICY_CHANGE = 16;
    private static final int MSG_SCREEN_OFF_TIMEOUT = 17;

    private static final int TYPE_GLOBAL = 1;
    /**
     * Content observer URIs are matched here; only the GlobalFeatureTable path under the configure
     * authority yields TYPE_GLOBAL, and any other URI gives NO_MATCH and is ignored.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI("com.miui.powerkeeper.configure", "GlobalFeatureTable", TYPE_GLOBAL);
    }

    private PowerKeeperInterface.IAppRuleCheckInterface mAppIdleAppRuleChecker;

    /**
     * Set by configurePolicy when the cloud delay is zero or more; the screen, alarm and
     * user-present handlers do nothing while it is false.
     */
    private boolean mCloudRequiresMiuiStandbyEnable;
    private ContentObserver mContentObserver;
    private PowerKeeperInterface.ScreenChangedCallback mScreenChangedCallback;

    /**
     * Elapsed-realtime deadline of the pending screen-off timeout; 0 means no timeout is pending,
     * which handleAlarm checks.
     */
    private long mScreenOffRealTime;
    private int mScreenTimeoutMs;
    private PowerKeeperInterface.AlarmHappenCallback mAlarmHappenCallback;
    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback = null;

    /**
     * Null means the chain state is unknown, so the first setMiuiStandby call reaches netd
     * whichever way it goes.
     */
    private Boolean mMiuiStandby = null;
    private int mCloudStandbyChainDelay = -100;//-100 here is to indicate the delay is not loaded
    /**
     * Keyed by full uid, value true meaning allowed (not inactive in DeviceIdlePolicyHelper).
     */
    private SparseBooleanArray mUidState;

    private LocalLog mHistoryLog;

    public AppStandbyController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);

        mHistoryLog = new LocalLog(MAX_HISTORY_ITEMS);
        mUidState = new SparseBooleanArray();
    }

    /**
     * The cloud delay is in seconds: a delay of 30 gives enabled and 30000 ms; any negative delay,
     * including the unloaded -100, gives disabled and 0 ms.
     */
    private void configurePolicy() {
        if (mCloudStandbyChainDelay < 0) {
            mCloudRequiresMiuiStandbyEnable = false;
            mScreenTimeoutMs = 0;
        } else {
            mCloudRequiresMiuiStandbyEnable = true;
            mScreenTimeoutMs = mCloudStandbyChainDelay * 1000;
        }
        Slog.d(TAG, "configurePolicy: " + "miuiStandbyEnable: "
                + mCloudRequiresMiuiStandbyEnable + " screenTimeout: " + mScreenTimeoutMs);
        mHistoryLog.log("configurePolicy: " + "miuiStandbyEnable: "
                + mCloudRequiresMiuiStandbyEnable + " screenTimeout: " + mScreenTimeoutMs);
    }

    /**
     * Reverses enableNetdControl and leaves the chain enabled; the unregister helpers dereference
     * their callbacks, so this must follow enableNetdControl.
     */
    private void disableNetdControl() {
        unRegisterScreenReceiver();
        unRegisterAlarmReceiver();
        unRegisterKeyReceiver();
        unRegisterCloudUpdateReceiver();
        setMiuiStandby(true);
    }

    private void enableNetdControl() {
        // The delay is read before configurePolicy so resetMiuiStandby sees a current flag and
        // timeout.
        mCloudStandbyChainDelay = GlobalFeatureConfigureHelper.getCloudStandbyChainDelay(mContext);
        configurePolicy();
        resetMiuiStandby();
        registerScreenReceiver();
        registerAlarmReceiver();
        registerKeyReceiver();
        registerCloudUpdateReceiver();
    }

    private int getUidRule(int uid) {
        return mAppIdleAppRuleChecker.getAppRule(uid);
    }

    private boolean getUidState(int uid) {
        // A uid counts as allowed when DeviceIdlePolicyHelper does not mark it inactive.
        boolean allowed = !DeviceIdlePolicyHelper.getInstance(mContext).isUidInactive(uid);
        return allowed;
    }

    private SparseIntArray getUidsRule(int[] uids) {
        return mAppIdleAppRuleChecker.getAppsRule(uids);
    }

    /**
     * Only a pending deadline that the alarm reaches triggers early standby: screen off at 1000000
     * with a 30000 ms timeout sets a deadline of 1030000, so an alarm at 1040000 enables the chain
     * now and one at 1020000 is ignored.
     */
    private void handleAlarm(long triggerAtRealTime) {
        if (!mCloudRequiresMiuiStandbyEnable) {
            return;
        }
        if (mScreenOffRealTime <= 0) {
            return;
        }
        if (mScreenOffRealTime > triggerAtRealTime) {
            return;
        }
        if (DEBUG) {
            Slog.d(TAG, "handleAlarm: " + "elapsedRealtime = " + triggerAtRealTime);
        }
        // Cancelling the queued message first stops the timeout from being handled a second time.
        removeScreenOffTimeoutMessage();
        handleScreenOffTimeout();
    }

    private void handleScreenOffTimeout() {
        mScreenOffRealTime = 0L;
        if (mCloudRequiresMiuiStandbyEnable) {
            setMiuiStandby(true);
        }
    }

    /**
     * Runs on mHandler's thread because the observer was created with mHandler.
     */
    private void onContentChangeLocked(boolean selfChange, Uri uri) {
        if (DEBUG) {
            Slog.d(TAG, "onContentChangeLocked, " + uri.toSafeString());
        }

        switch (sMatcher.match(uri)) {
            case TYPE_GLOBAL:
                // Reconfigures only when the stored delay actually changed; the chain is then
                // reset through MSG_POLICY_CHANGE on the handler.
                if (startCloudUpdate(mContext)) {
                    configurePolicy();
                    mHandler.sendEmptyMessage(MSG_POLICY_CHANGE);
                }
                break;
            default:
                break;
        }
    }

    private void registerAlarmReceiver() {
        mAlarmHappenCallback = new PowerKeeperInterface.AlarmHappenCallback(mHandler, mAlarmHappenListener);
        mPowerKeeperManager.registerAlarmListener(mAlarmHappenCallback);
    }

    private void registerCloudUpdateReceiver() {
        mContentObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // A null URI cannot be matched against sMatcher, so it is dropped.
                if (uri == null) {
                    return;
                }
                onContentChangeLocked(selfChange, uri);
            }
        };

        // Registered for the owner user with descendants included, so changes to rows below
        // CONTENT_URI also notify.
        ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER).registerContentObserver(GlobalFeatureConfigure.CONTENT_URI, true, mContentObserver);
    }

    private void registerKeyReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        // Passing mHandler delivers ACTION_USER_PRESENT on the same thread as the other handlers.
        mContext.registerReceiver(mKeyReceiver, intentFilter, null, mHandler);
    }

    private void registerScreenReceiver() {
        mScreenChangedCallback = new PowerKeeperInterface.ScreenChangedCallback(mHandler, mScreenReceiver);
        mPowerKeeperManager.registerScreenChangedListener(mScreenChangedCallback);
    }

    /**
     * Clearing the deadline also makes handleAlarm ignore alarms until the next screen-off.
     */
    private void removeScreenOffTimeoutMessage() {
        mScreenOffRealTime = 0L;
        mHandler.removeMessages(MSG_SCREEN_OFF_TIMEOUT);
    }

    /**
     * Forcing the chain off first means the following calls start from a known state; with the
     * cloud flag set and the screen already off, the timer restarts from now, and with it cleared
     * the chain is turned straight back on.
     */
    private void resetMiuiStandby() {
        setMiuiStandby(false);
        removeScreenOffTimeoutMessage();
        if (mCloudRequiresMiuiStandbyEnable) {
            if (!mPowerKeeperManager.isScreenOn()) {
                sendScreenOffTimeoutMessage();
            }
        } else {
            setMiuiStandby(true);
        }
    }

    /**
     * Returns at once while the cloud flag is set; otherwise it resends CONNECTIVITY_ACTION,
     * limited to registered receivers in non-stopped packages, to each package of the uid in the
     * uid's own user, and only while the active network is connected.
     */
    private void sendConnectivityActionToApp(int uid) {
        if (mCloudRequiresMiuiStandbyEnable) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return;
        }
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.addFlags(
                Intent.FLAG_RECEIVER_REGISTERED_ONLY
                        | Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, networkInfo.getType());
        // Null is returned when the uid has no packages, and nothing is sent.
        String[] packageNames = mContext.getPackageManager().getPackagesForUid(uid);
        if (packageNames == null) {
            Slog.e(TAG, "cannot get packages for uid " + uid);
            return;
        }

        for (String packageName : packageNames) {
            intent.setPackage(packageName);
            mContext.sendBroadcastAsUser(intent, new UserHandle(UserHandle.getUserId(uid)));
            if (DEBUG) {
                Slog.d(TAG, "send broadcast " + ConnectivityManager.CONNECTIVITY_ACTION + " to " + packageName);
            }
            mHistoryLog.log("send broadcast connectivity_change to " + packageName);
        }
    }

    private void sendScreenOffTimeoutMessage() {
        // Example: with elapsedRealtime 1000000 and a 30000 ms timeout, the deadline becomes
        // 1030000 and the message fires 30000 ms later.
        mScreenOffRealTime = SystemClock.elapsedRealtime() + mScreenTimeoutMs;
        mHandler.sendEmptyMessageDelayed(MSG_SCREEN_OFF_TIMEOUT, mScreenTimeoutMs);
    }

    private void setMiuiStandby(boolean enable) {
        String log;
        // Comparing against the Boolean constants treats the initial null as different from both,
        // while a repeat of the current state falls through to the early return.
        if (enable && mMiuiStandby != Boolean.TRUE) {
            NetdExecutor.enableFirewallStandbyChain();
            mMiuiStandby = true;
            log = "enable standby chain";
        } else if (!enable && mMiuiStandby != Boolean.FALSE){
            NetdExecutor.disableFirewallStandbyChain();
            mMiuiStandby = false;
            log = "disable standby chain";
        } else {
            return;
        }
        Slog.d(TAG, log);
        mHistoryLog.log(log);
    }

    /**
     * The cache entry is seeded from DeviceIdlePolicyHelper when missing, so setUidInactive is
     * called only when the requested state differs; a uid that becomes allowed also gets a
     * connectivity broadcast.
     */
    private void setUidState(int uid, boolean allowed) {
        //the key mUidState has uid instead of appId for multi user support.
        if (mUidState.indexOfKey(uid) < 0) {
            final boolean uidAllow = getUidState(uid);
            mUidState.put(uid, uidAllow);
        }
        // The key is present here because of the seeding above, so get returns the stored value
        // rather than a default.
        if (allowed == mUidState.get(uid)) {
            return;
        }
        mUidState.put(uid, allowed);
        if (DEBUG) {
            Slog.d(TAG, "setUidState, uid = " + uid + " allow = " + allowed);
        }
        DeviceIdlePolicyHelper.getInstance(mContext).setUidInactive(uid, !allowed);
        if (allowed) {
            sendConnectivityActionToApp(uid);
        }
        mHistoryLog.log("AppStandby: setUidState uid=" + uid + " allow=" + allowed);
    }

    /**
     * Stores the freshly read delay as a side effect and returns true only when it differs from
     * the previous one; the first read after the -100 start counts as a change unless the cloud
     * value is also -100.
     */
    private boolean startCloudUpdate(Context context) {
        if (DEBUG) {
            Slog.i(TAG, "startCloudUpdate");
        }
        int cloudDelay = GlobalFeatureConfigureHelper.getCloudStandbyChainDelay(context);
        if (cloudDelay != mCloudStandbyChainDelay) {
            mCloudStandbyChainDelay = cloudDelay;
            return true;
        }
        return false;
    }

    private void unRegisterAlarmReceiver() {
        mPowerKeeperManager.unregisterAlarmListener(mAlarmHappenCallback);
        // The listener is unregistered before its callback's status is cleared and the reference
        // dropped.
        mAlarmHappenCallback.clearStatus();
        mAlarmHappenCallback = null;
    }

    private void unRegisterCloudUpdateReceiver() {
        ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER).unregisterContentObserver(mContentObserver);
        mContentObserver = null;
    }

    private void unRegisterKeyReceiver() {
        mContext.unregisterReceiver(mKeyReceiver);
    }

    private void unRegisterScreenReceiver() {
        mPowerKeeperManager.unregisterScreenChangedListener(mScreenChangedCallback);
        mScreenChangedCallback.clearStatus();
        mScreenChangedCallback = null;
    }

    private void updateForUidRemovedLocked(int userId, int uid) {
        if (DEBUG) {
            Slog.v(TAG, "updateForUidRemovedLocked"
                    + ", userId=" + userId + ", uid=" + uid);
        }

        mUidState.delete(uid);
    }

    private void updateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Slog.v(TAG, "updateForUserRemovedLocked"
                    + ", userId=" + userId);
        }

        // Matching uids are collected first because deleting from mUidState inside this index loop
        // would shift later entries down and skip some.
        SparseBooleanArray uids = new SparseBooleanArray();
        final int size = mUidState.size();
        for (int i = 0; i < size; i++) {
            // The user id comes from the uid range, so uid 1010123 belongs to user 10.
            if (UserHandle.getUserId(mUidState.keyAt(i)) == userId) {
                uids.put(mUidState.keyAt(i), true);
            }
        }
        for (int j = 0; j < uids.size(); j++) {
            updateForUidRemovedLocked(userId, uids.keyAt(j));
        }
    }

    /**
     * Rule 1 maps to not allowed and any other rule to allowed; uids outside the app range and
     * uids whose policy in mUidPoliy is not 0 are left untouched.
     */
    private void updateRuleForUidLocked(int uid, int rule) {
        if (!UserHandle.isApp(uid)) {
            return;
        }
        // only uids with policy 0 follow the app standby rule
        if (mUidPoliy.get(uid, 0) != 0) {
            return;
        }

        // Example: rule 1 calls setUidState(uid, false), which marks the uid inactive if the cache
        // still held it as allowed.
        setUidState(uid, rule != 1);
    }

    private PowerKeeperInterface.IAlarmHappenListener mAlarmHappenListener = new PowerKeeperInterface.IAlarmHappenListener() {
        @Override
        public void onAlarmHappen(long mRealTime) {
            handleAlarm(mRealTime);
        }
    };

    private PowerKeeperInterface.IAppRuleChangedListener mAppRuleChangedListener = new PowerKeeperInterface.IAppRuleChangedListener() {
        @Override
        public void onAppRuleChange(int uid, int rule) {
            // Rule callbacks take mLock, are dropped while the controller is disabled, and skip
            // uids listed in mIgnoreUids.
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Slog.v(TAG, "still disabled");
                    }
                    return;
                }
                if (!mIgnoreUids.contains(uid)) {
                    updateRuleForUidLocked(uid, rule);
                }
            }
        }
    };

    private PowerKeeperInterface.IScreenChangedListener mScreenReceiver = new PowerKeeperInterface.IScreenChangedListener() {
        @Override
        public void onRegistered(boolean isScreenOn) {
            // If the screen is already off when the listener registers, the timeout starts now
            // instead of waiting for the next screen change.
            if (mCloudRequiresMiuiStandbyEnable) {
                if (!isScreenOn) {
                    removeScreenOffTimeoutMessage();
                    sendScreenOffTimeoutMessage();
                }
            }
        }

        @Override
        public void onScreenChanged(boolean isScreenOn) {
            if (mCloudRequiresMiuiStandbyEnable) {
                // Only screen-off acts; screen-on leaves any pending timeout and the chain as they
                // are, and unlocking is handled by mKeyReceiver.
                if (!isScreenOn) {
                    mHistoryLog.log(isScreenOn ? "screen On" : "screen Off");
                    removeScreenOffTimeoutMessage();
                    sendScreenOffTimeoutMessage();
                }
            }
        }
    };

    private BroadcastReceiver mKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Unlocking cancels the screen-off timeout and disables the chain, but only while the
            // cloud flag is set.
            if (mCloudRequiresMiuiStandbyEnable) {
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    mHistoryLog.log("user present");
                    removeScreenOffTimeoutMessage();
                    setMiuiStandby(false);
                }
            }
        }
    };

    /**
     * The history log is printed under mLock so it does not interleave with rule updates.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        final IndentingPrintWriter pw = new IndentingPrintWriter(writer, "  ");
        synchronized (mLock) {
            pw.println("#######dump##AppStandbyController#######");
            pw.println("AppStandbyController operation history:");
            mHistoryLog.dump(fd,pw,args);
            pw.println("end#######dump##AppStandbyController#######end");
        }
    }

    @Override
    protected void onDisable() {
        // setUidState only rewrites an existing key, so mUidState's size and the loop indices stay
        // fixed while every cached uid is set back to allowed.
        disableNetdControl();
        for (int i = 0; i < mUidState.size(); i++) {
            setUidState(mUidState.keyAt(i), true);
        }
        mUidState.clear();

        // Relies on the callback registered in onEnable; without it these calls hit null.
        mAppIdleAppRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
        mAppRuleChangedCallback.clearStatus();
        mAppRuleChangedCallback = null;
        mAppIdleAppRuleChecker = null;
        mHistoryLog.log("PowerKeeper.AppStandby: onDisable");
    }

    @Override
    protected void onEnable() {
        // Seeding the cache from the current inactive state means the rule pass below changes only
        // uids whose rule disagrees with that state.
        mUidState.clear();
        mAppIdleAppRuleChecker = mPowerKeeperManager.getAppIdleAppRuleChecker();
        int[] allUids = getAllUids();
        for (int i = 0; i < allUids.length; i++) {
            mUidState.put(allUids[i], getUidState(allUids[i]));
        }

        // The listener is registered before the initial rule pass.
        mAppRuleChangedCallback = new PowerKeeperInterface.AppRuleChangedCallback(mHandler, mAppRuleChangedListener);
        mAppIdleAppRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);

        SparseIntArray ruleArray = getUidsRule(allUids);
        for (int i = 0; i < ruleArray.size(); i++) {
            updateRuleForUidLocked(ruleArray.keyAt(i), ruleArray.valueAt(i));
        }

        enableNetdControl();
        mHistoryLog.log("PowerKeeper.AppStandby: onEnable");
    }

    @Override
    protected void onHandleMessage(Message msg) {
        // Both messages are handled on mHandler, one from the content observer path and one from
        // the screen-off timer.
        switch (msg.what) {
            case MSG_POLICY_CHANGE:
                resetMiuiStandby();
                break;
            case MSG_SCREEN_OFF_TIMEOUT:
                handleScreenOffTimeout();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onSetUidPolicy(int uid, int policy) {
        // Only a move to policy 0 re-reads the uid's rule; for other policies the uid keeps its
        // cached state.
        if (policy != 0) {
            return;
        }
        updateRuleForUidLocked(uid, getUidRule(uid));
    }

    @Override
    protected void onUidRemoved(int userId, int uid) {
        updateForUidRemovedLocked(userId, uid);
    }

    @Override
    protected void onUserEnableStatusChange(int userId, boolean isUserEnable) {
        if (!isUserEnable) {
            updateForUserRemovedLocked(userId);
        }
    }

    @Override
    protected void onUserRunningStatusChange(int userId, boolean isUserRunning) {
        if (!isUserRunning) {
            updateForUserRemovedLocked(userId);
        }
    }

    @Override
    protected void onXSpaceStatusChange(int userId, boolean isXSpaceEnable) {
        if (!isXSpaceEnable) {
            updateForUserRemovedLocked(userId);
        }
    }

    /**
     * Re-applies the current rule of every uid, the same pass onEnable runs after registering its
     * listener.
     */
    protected void updateRuleForAllUids() {
        SparseIntArray ruleArray = getUidsRule(getAllUids());
        for (int i = 0; i < ruleArray.size(); i++) {
            updateRuleForUidLocked(ruleArray.keyAt(i), ruleArray.valueAt(i));
        }
    }

}
