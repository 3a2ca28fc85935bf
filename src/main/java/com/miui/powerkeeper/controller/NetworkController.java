/*
 * Keeps each app's network access in line with app rules from one of two rule checkers, chosen by
 * whether the active network is unmetered Wi-Fi. On enable it installs a wildcard Wi-Fi network
 * policy, snapshots every uid's current policy into mUidState, picks the checker and listens for
 * connectivity and mobile data changes. Those events funnel into onConnectivityChange, which swaps
 * the rule set on the handler thread when the Wi-Fi status flips. Every rule ends in setUidState,
 * which writes the uid policy only when the cached state differs. Disable undoes all of this in
 * reverse.
 */
package com.miui.powerkeeper.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.net.NetworkTemplate;
import android.net.wifi.WifiManager;
import android.os.UserHandle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.google.android.collect.Lists;
import com.miui.powerkeeper.AppRuleChecker;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.NetworkPolicyHelper;

import java.util.List;

/**
 * mLock, isEnabled, mHandler, mUidPoliy, DEBUG and getAllUids are inherited, and the on* hooks
 * below are called by the base class.
 */
public class NetworkController extends Controller {
    static final String TAG = NetworkController.class.getSimpleName();

    /**
     * Single callback shared by whichever rule checker is active, and null when none is
     * registered. enableDataRule or enableWifiRule creates it, and disableAllRules tears it down.
     */
    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback = null;
    private AppRuleChecker mDataAppRuleChecker, mWifiAppRuleChecker;

    /**
     * Cache of uid to allowed flag, where true means the uid's policy is POLICY_NONE. setUidState
     * compares against it so that the policy service is written only on a change.
     */
    private SparseBooleanArray mUidState = new SparseBooleanArray();

    /**
     * Selects the active checker: true means the Wi-Fi checker and false the data checker. It is
     * set only in onEnable and in the task posted by onConnectivityChange.
     */
    boolean mNormalWifiConnected = false;//is unmetered wifi connected
    /**
     * Non-null while the policy added by enableWifiRestricted is installed. disableWifiRestricted
     * uses it to find and remove that entry.
     */
    private NetworkPolicy mWifiPolicy = null;

    /**
     * Rule changes from the registered checker arrive here. The enabled check under mLock drops
     * callbacks that land after onDisable.
     */
    private PowerKeeperInterface.IAppRuleChangedListener mAppRuleChangedListener =
            new PowerKeeperInterface.IAppRuleChangedListener() {

        @Override
        public void onAppRuleChange(final int uid, final int rule) {
            synchronized (mLock) {
                if (!isEnabled) {
                    Log.v(TAG, "still disabled");
                    return;
                }
                updateRuleForUidLocked(uid, rule);
            }
        }
    };

    /**
     * Wi-Fi network state and connectivity broadcasts both lead to the same recheck, and the
     * decision itself is made in onConnectivityChange.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isEnabled) {
                Log.v(TAG, "still disabled");
                return;
            }
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                onConnectivityChange();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChange();
            }
        }
    };

    private ConnectivityManager mConnManager;
    private WifiManager mWifiManager;
    private TelephonyManager mTelephonyManager;


    public NetworkController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);
        mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Reacts to mobile data connecting or disconnecting, but only when the reported network type
     * is NETWORK_TYPE_UNKNOWN. Every other type or state does nothing.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            if (!isEnabled) {
                Log.v(NetworkController.TAG, "still disabled");
                return;
            }
            if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                if (state == TelephonyManager.DATA_CONNECTED) {
                    onConnectivityChange();
                } else if (state == TelephonyManager.DATA_DISCONNECTED) {
                    onConnectivityChange();
                }
            }
        }
    };
    @Override
    protected void onEnable() {

        // Starts from an empty cache so that entries from an earlier enable cycle are not compared
        // against.
        mUidState.clear();
        // The checkers must be set before enableWifiRule or enableDataRule below, because both
        // call into them.
        mDataAppRuleChecker = mPowerKeeperManager.getDataAppRuleChecker();
        mWifiAppRuleChecker = mPowerKeeperManager.getWifiAppRuleChecker();
        // Skipped when mWifiPolicy is already set, so the policy is merged in only once per cycle.
        enableWifiRestricted();//add the wifi network policy
        // mAppRuleChangedCallback is created in enableDataRule / enableWifiRule
        final int[] uids = getAllUids();
        // Snapshots every uid's live policy, so later setUidState calls write only the uids whose
        // rule differs from what is already in place.
        for (int i = 0; i < uids.length; i++) {
            mUidState.put(uids[i], getUidState(uids[i]));
        }
        // Unmetered Wi-Fi selects the Wi-Fi rules. Anything else, such as mobile data, metered
        // Wi-Fi or no network, selects the data rules.
        mNormalWifiConnected = isNormalWifiConnected(mContext);
        if (mNormalWifiConnected) {
            enableWifiRule();
        } else {
            enableDataRule();
        }
        // register PhoneStateListener
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        // register NetReceiver
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Passing mHandler makes onReceive run on the handler thread, the same thread that runs
        // the task posted by onConnectivityChange.
        mContext.registerReceiver(mNetReceiver, intentFilter, null, mHandler);
    }

    @Override
    protected void onDisable() {
        // Every tracked uid is set back to allowed before the cache is dropped, so no uid blocked
        // here stays blocked after disable.
        int size = mUidState.size();
        for (int i = 0; i < size; i++) {
            setUidState(mUidState.keyAt(i), true);
        }
        mUidState.clear();
        // disable PhoneStateListener
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // unregister NetReceiver
        mContext.unregisterReceiver(mNetReceiver);
        // disableAllRules dereferences both checkers, so it must run before they are cleared
        // below.
        disableAllRules();//disable data rule and wifi rule
        disableWifiRestricted();
        mDataAppRuleChecker = null;
        mWifiAppRuleChecker = null;
    }

    @Override
    protected void onSetUidPolicy(int uid, int policy) {
        // Only policy value 0 returns the uid to checker control. Its rule is then re-read from
        // the checker that matches the current network and applied at once.
        if (policy == 0) {
            final int rule = mNormalWifiConnected ? getWifiUidRule(uid) : getDataUidRule(uid);
            updateRuleForUidLocked(uid, rule);
        }
    }

    @Override
    protected void onSetUidStateManually(int uid, boolean state) {
        // Writes the state directly, without consulting any checker or mUidPoliy.
        setUidState(uid, state);
    }

    @Override
    protected void onUidRemoved(int userId, int uid) {
        updateForUidRemovedLocked(userId,uid);
    }

    @Override
    protected void onUserEnableStatusChange(int userId, boolean enabled) {
        // Disabled users, stopped users and disabled XSpace users are all handled alike. Their
        // uids are dropped from the cache, and their policies are not restored.
        if (!enabled) {
            updateForUserRemovedLocked(userId);
        }
    }

    @Override
    protected void onUserRunningStatusChange(int userId, boolean running) {
        if (!running) {
            updateForUserRemovedLocked(userId);
        }
    }

    @Override
    protected void onXSpaceStatusChange(int userId, boolean enabled) {
        if (!enabled) {
            updateForUserRemovedLocked(userId);
        }
    }

    /**
     * Only forgets the cached state. The uid's policy in NetworkPolicyManager is left untouched.
     */
    private void updateForUidRemovedLocked(int userId,int uid){
        if (DEBUG) {
            Log.v(TAG, "updateForUidRemovedLocked, userId=" + userId+", uid="+uid);
        }
        mUidState.delete(uid);
    }

    private void updateForUserRemovedLocked(int userId){
        if (DEBUG) {
            Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }
        // Matching uids are gathered first because deleting from mUidState while walking it by
        // index would shift later keys and skip some. getUserId divides by the per-user range, so
        // uid 1010123 belongs to user 10.
        SparseBooleanArray tmp = new SparseBooleanArray();
        final int tmpSize = mUidState.size();
        for (int i = 0; i < tmpSize; i++) {
            if (UserHandle.getUserId(mUidState.keyAt(i)) == userId) {
                tmp.put(mUidState.keyAt(i), true);
            }
        }
        for (int i = 0; i < tmp.size(); i++) {
            updateForUidRemovedLocked(userId,tmp.keyAt(i));
        }
    }

    /**
     * The work is posted to mHandler, so the Wi-Fi check and the rule switch run on a single
     * thread whichever listener called in.
     */
    final void onConnectivityChange() {
        synchronized (mLock) {
            if (!isEnabled) {
                Log.v(TAG, "still disabled");
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        // Checked again inside the task because onDisable may run between posting
                        // the task and running it.
                        if (!isEnabled) {
                            Log.v(TAG, "still disabled");
                            return;
                        }
                        boolean newState = isNormalWifiConnected(mContext);
                        // Rules are rebuilt only when the unmetered Wi-Fi status flips. For
                        // example, moving from unmetered Wi-Fi to mobile data gives newState
                        // false, so enableDataRule reapplies every uid. Switching between two
                        // mobile networks changes nothing.
                        if (mNormalWifiConnected != newState) {
                            mNormalWifiConnected = newState;
                            if (mNormalWifiConnected) {
                                enableWifiRule();
                            } else {
                                enableDataRule();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Unregisters the callback from both checkers, since either one may hold it, and clears it so
     * that the next enable builds a new one. It does nothing when no callback exists.
     */
    private void disableAllRules() {
        if (mAppRuleChangedCallback != null) {
            mDataAppRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
            mWifiAppRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
            mAppRuleChangedCallback.clearStatus();
            mAppRuleChangedCallback = null;
        }
    }

    /**
     * Removing the old callback first means only one checker feeds mAppRuleChangedListener. Every
     * uid's data rule is then applied, which can restrict uids or re-allow uids set under the
     * Wi-Fi rules.
     */
    final void enableDataRule() {
        disableAllRules();
        mAppRuleChangedCallback = new PowerKeeperInterface.AppRuleChangedCallback(mHandler,
                mAppRuleChangedListener);
        mDataAppRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);

        SparseIntArray rules = getDataUidsRule(getAllUids());
        int ruleCount = rules.size();
        for (int i = 0; i < ruleCount; i++) {
            updateRuleForUidLocked(rules.keyAt(i), rules.valueAt(i));
        }
    }

    /**
     * Same steps as enableDataRule, but against the Wi-Fi checker.
     */
    final void enableWifiRule() {
        disableAllRules();
        mAppRuleChangedCallback = new PowerKeeperInterface.AppRuleChangedCallback(mHandler,
                mAppRuleChangedListener);
        mWifiAppRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);

        SparseIntArray rules = getWifiUidsRule(getAllUids());
        int ruleCount = rules.size();
        for (int i = 0; i < ruleCount; i++) {
            updateRuleForUidLocked(rules.keyAt(i), rules.valueAt(i));
        }
    }

    /**
     * Applies a checker rule only when mUidPoliy holds 0 for the uid or has no entry, since the
     * default is 0. Rule 1 maps to blocked and any other rule to allowed. For example, rule 1 for
     * uid 10050 calls setUidState(10050, false).
     */
    final void updateRuleForUidLocked(int uid, int rule) {
        if (mUidPoliy.get(uid, 0) == 0) {
            setUidState(uid, rule != 1 ? true : false);
        }
    }

    private int getDataUidRule(int uid) {
        return mDataAppRuleChecker.getAppRule(uid);
    }

    private SparseIntArray getDataUidsRule(int[] uids) {
        return mDataAppRuleChecker.getAppsRule(uids);
    }

    private int getWifiUidRule(int uid) {
        return mWifiAppRuleChecker.getAppRule(uid);
    }

    private SparseIntArray getWifiUidsRule(int[] uids) {
        return mWifiAppRuleChecker.getAppsRule(uids);
    }

    /**
     * A uid not yet seen is first seeded from its live policy, so the comparison below is against
     * the real state rather than a default false.
     */
    private void setUidState(int uid, boolean state) {
        if (mUidState.indexOfKey(uid) < 0) {
            mUidState.put(uid, getUidState(uid));
        }
        // The cache is updated before the policy call, so it holds the requested state even if
        // that call throws.
        if (state != mUidState.get(uid)) {
            mUidState.put(uid, state);
            Log.d(TAG, "setUidState, uid = " + uid + " allow = " + state);
            try {
                if (state) {
                    // A re-allowed uid that is in the foreground is sent a connectivity broadcast
                    // first, and then its policy is set back to POLICY_NONE.
                    if (mPowerKeeperManager.isUidForeground(uid)) {
                        sendConnectivityActionToApp(uid);
                    }
                    NetworkPolicyManager.from(mContext).setUidPolicy(uid,
                            NetworkPolicyManager.POLICY_NONE);
                } else {
                    // Blocking writes policy value 1 in place of the uid's current policy.
                    NetworkPolicyManager.from(mContext).setUidPolicy(uid, 1);
                }
            } catch (Exception ex) {
                Log.e(TAG, "setUidState", ex);
            }
        }
    }

    /**
     * True only when the policy equals POLICY_NONE. Any other policy, or a failed lookup, counts
     * as blocked.
     */
    private boolean getUidState(int uid) {
        boolean ret = false;
        try {
            ret = NetworkPolicyManager.from(mContext).getUidPolicy(uid)
                    == NetworkPolicyManager.POLICY_NONE;
        } catch (Exception ex) {
            Log.e(TAG, "getUidState", ex);
        }
        return ret;
    }

    /**
     * Sends nothing when the active network is missing or not connected, or when the uid has no
     * packages. Otherwise the intent carries the network info and type and is sent to each of the
     * uid's packages in turn, as that uid's user.
     */
    private void sendConnectivityActionToApp(int uid) {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return;
        }
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, networkInfo.getType());
        String[] packageNames = mContext.getPackageManager().getPackagesForUid(uid);
        if (packageNames == null) {
            return;
        }
        for (String packageName : packageNames) {
            intent.setPackage(packageName);
            mContext.sendBroadcastAsUser(intent, new UserHandle(UserHandle.getUserId(uid)));
            if (DEBUG) {
                Log.d(TAG, "send broadcast android.net.conn.CONNECTIVITY_CHANGE to " + packageName);
            }
        }
    }

    /**
     * True only for a connected active Wi-Fi network that the system does not report as metered. A
     * metered Wi-Fi network gives false and keeps the data rules.
     */
    final boolean isNormalWifiConnected(Context context) {
        boolean ret = false;
        NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            ret = true && !(mConnManager.isActiveNetworkMetered());
        }
        return ret;
    }

    /**
     * Builds a policy on a wildcard Wi-Fi template and merges it into the system list. The result
     * holds every existing policy whose template differs from that template, plus the new one, so
     * any earlier wildcard Wi-Fi policy is replaced.
     */
    private void enableWifiRestricted(){
        if (mWifiPolicy == null) {
            // build wifi network template
            NetworkTemplate template = NetworkTemplate.buildTemplateWifiWildcard();
            // build wifi network policy config
            mWifiPolicy = new NetworkPolicy(template, -1, Time.TIMEZONE_UTC,
                    NetworkPolicy.LIMIT_DISABLED, Long.MAX_VALUE, NetworkPolicy.LIMIT_DISABLED,
                    NetworkPolicy.LIMIT_DISABLED, false, false);
            NetworkPolicyHelper.setNetworkActive(mWifiPolicy);
            NetworkPolicy[] policies = NetworkPolicyManager.from(mContext).getNetworkPolicies();
            List<NetworkPolicy> newPolicies = Lists.newArrayList();
            // add existing policies into the new policy list
            newPolicies.clear();
            for (NetworkPolicy policy : policies) {
                // Limits and warnings below LIMIT_DISABLED are raised to it on each existing
                // policy before the list is written back.
                if (policy.limitBytes < NetworkPolicy.LIMIT_DISABLED) {
                    policy.limitBytes = NetworkPolicy.LIMIT_DISABLED;
                }
                if (policy.warningBytes < NetworkPolicy.LIMIT_DISABLED) {
                    policy.warningBytes = NetworkPolicy.LIMIT_DISABLED;
                }
                // filter wifi policy
                if (!template.equals(policy.template)) {
                    newPolicies.add(policy);
                }
            }
            newPolicies.add(mWifiPolicy);
            // set the new network policy list
            Log.i(TAG, "" + newPolicies.size());
            policies = newPolicies.toArray(new NetworkPolicy[newPolicies.size()]);
            NetworkPolicyHelper.setNetworkPolicies(NetworkPolicyManager.from(mContext), policies);
        }
    }

    /**
     * Drops the entry equal to mWifiPolicy from the live list and writes the rest back. Clearing
     * mWifiPolicy lets the next enableWifiRestricted rebuild it.
     */
    private void disableWifiRestricted(){
        if (mWifiPolicy == null) {
            return;
        }
        NetworkPolicy[] policies = NetworkPolicyManager.from(mContext).getNetworkPolicies();
        List<NetworkPolicy> newPolices = Lists.newArrayList();
        newPolices.clear();
        for (NetworkPolicy policy : policies) {
            if (!policy.equals(mWifiPolicy)) {
                newPolices.add(policy);
            }
        }
        Log.i(TAG, "" + newPolices.size());
        policies = newPolices.toArray(new NetworkPolicy[newPolices.size()]);
        NetworkPolicyHelper.setNetworkPolicies(NetworkPolicyManager.from(mContext), policies);
        mWifiPolicy = null;
    }
}
