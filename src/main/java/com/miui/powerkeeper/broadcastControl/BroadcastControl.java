/*
 * Applies broadcast control rules to the system. Boot completion and rule re-initialization are
 * posted to a background HandlerThread, and there, under mRulesLock, the global switch turns the
 * rule checker and broadcast controller on or off. When the switch is on, the rules from
 * BroadcastCfgRuleGenerater are sent per uid to the rule checker and as one array to the
 * activity-manager binder service looked up by name. mBcPolicyList keeps the last array that was
 * sent, for dump.
 */
package com.miui.powerkeeper.broadcastControl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.AppRuleChecker;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.controller.BroadcastController;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.whetstone.BroadcastPolicy;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

public class BroadcastControl {
    private static final String TAG = "BroadcastControl";
    private final boolean debug = Build.IS_DEBUGGABLE;

    private Context mContext;
    private Handler mHandler;

    private static BroadcastControl sInstance = null;

    /**
     * Lazily creates the single instance; the context of the first call is kept, and later
     * contexts are ignored.
     */
    public static BroadcastControl getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new BroadcastControl(context);
        }
        return sInstance;
    }

    /**
     * Policies most recently applied, one per rule, kept only so that dump can print them.
     */
    private ArrayList mBcPolicyList;
    private BroadcastCfgRuleGenerater mCfgRuleGenerater;

    /**
     * Serializes rule application with the preference accessors and dump.
     */
    private final Object mRulesLock = new Object();

    private BroadcastControl(Context context) {
        mContext = context;
        mBcPolicyList = new ArrayList();
        mCfgRuleGenerater = new BroadcastCfgRuleGenerater(context);

        // All rule work runs on this background thread, so callers of onBootCompleted and
        // initBroadcastManageRule never block on database reads or binder calls.
        final HandlerThread thread = new HandlerThread("BroadcastControl", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.mHandler = new Handler(thread.getLooper());
    }

    public void onBootCompleted() {
        //post to handler thread
        if (null != mHandler) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onBootCompletedInner();
                }
            });
        }
    }

    /**
     * Runs on the handler thread; if either component is missing from PowerKeeperManager, only an
     * error is logged and nothing is applied.
     */
    final void onBootCompletedInner(){
        synchronized (mRulesLock) {
            final BroadcastController bcController = PowerKeeperManager.getInstance(mContext).getBroadcastController();
            final AppRuleChecker bcRuleChecker = PowerKeeperManager.getInstance(mContext).getBroadcastRuleChecker();
            if (null != bcController && null != bcRuleChecker) {
                // Unlike initBroadcastManageRuleInner, this path applies rules without first
                // clearing the service's existing policies.
                if (mCfgRuleGenerater.getGlobleBroadcastEnableStat()) {
                    if (debug) Log.d(TAG, "getGlobleBroadcastEnableStat is true");
                    bcRuleChecker.enable();
                    bcController.enableBroadcastControl();
                    applyBroadcastControlInner();
                } else {
                    if (debug) Log.d(TAG, "getGlobleBroadcastEnableStat is false");
                    bcRuleChecker.disable();
                    bcController.disableBroadcastControl();
                }
            } else {
                Log.e(TAG, "bcController = "+ bcController + "bcRuleChecker = " + bcRuleChecker);
            }
        }
    }

    private void applyBroadcastControlInner() {
        // The generator rebuilds its list here, so each call reflects the current table and the
        // current users.
        ArrayList policyList = mCfgRuleGenerater.getAllCfgRules();

        mBcPolicyList.clear();
        for (BroadcastCfgRule cfgRule : (ArrayList<BroadcastCfgRule>) policyList) {
            if (debug) Log.d(TAG, "applyBroadcastControl cfgRule is " + cfgRule);
            // The rule checker gets each uid's policy bundle before the whole array goes to the
            // service.
            PowerKeeperManager.getInstance(mContext).getBroadcastRuleChecker().setUidPolicy(cfgRule.mBcPolicy.mUid, cfgRule.toBroadcastRuleCheckerParams());
            mBcPolicyList.add(cfgRule.mBcPolicy);
        }
        BroadcastPolicy[] bcPolicies = (BroadcastPolicy[])mBcPolicyList.toArray(new BroadcastPolicy[mBcPolicyList.size()]);

        try {
            IWhetstoneActivityManager service = IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));
            // If the service is not registered, the rules already set on the rule checker stay in
            // place and only a log line is written.
            if (null == service) {
                Log.d(TAG,"IWhetstoneActivityManager not exist!");
            } else {
                service.getPowerKeeperPolicy().setBroadcastPolicy(bcPolicies, false);
            }
        } catch (RemoteException remoteException) {
            Log.e(TAG, "applyBroadcastControlInner", remoteException);
        }
    }

    /**
     * Sends an empty policy array with the flag set to true; a failed binder call is only logged.
     */
    private void clearBroadcastPolicies() {
        try {
            IWhetstoneActivityManager service = IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));
            if (null != service) {
                service.getPowerKeeperPolicy().setBroadcastPolicy(new BroadcastPolicy[0], true);
            }
        } catch (RemoteException remoteException) {
            Log.e(TAG, "clearBroadcastPolicies", remoteException);
        }
    }

    public void initBroadcastManageRule() {
        if (null != mHandler) {
            //post init to handler thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    initBroadcastManageRuleInner();
                }
            });
        }
    }

    final void initBroadcastManageRuleInner() {
        synchronized (mRulesLock) {
            final BroadcastController bcController = PowerKeeperManager.getInstance(mContext).getBroadcastController();
            final AppRuleChecker bcRuleChecker = PowerKeeperManager.getInstance(mContext).getBroadcastRuleChecker();
            if (null != bcController && null != bcRuleChecker) {
                // Existing service policies are cleared before the switch is checked, so with
                // control off the service is left holding no broadcast policies.
                clearBroadcastPolicies();
                if (mCfgRuleGenerater.getGlobleBroadcastEnableStat()) {
                    bcRuleChecker.enable();
                    bcController.enableBroadcastControl();
                    applyBroadcastControlInner();
                } else {
                    bcRuleChecker.disable();
                    bcController.disableBroadcastControl();
                }
            } else {
                Log.e(TAG, "bcController = "+ bcController + "bcRuleChecker = " + bcRuleChecker);
            }
        }
    }

    //Save and get string from shared preference
    public String getString(Context context, String key, String defaultValue) {
        // Reads a string preference through SharedPrefUtil under the same lock used by rule
        // application.
        synchronized (mRulesLock) {
            String URL = SharedPrefUtil.getInstance(context).getStringValue(key, defaultValue);
            return URL;
        }
    }

    public void saveString(Context context, String key, String value) {
        synchronized (mRulesLock) {
            SharedPrefUtil.getInstance(context).setStringValue(key, value);
        }
    }

    /**
     * Copies up to two test URLs from the intent extras into preferences; an extra that is absent
     * leaves its stored value unchanged.
     */
    public void setTestFunc(Context context, Intent result) {
        Bundle bundle = result.getExtras();
        if (bundle == null) {
            return;
        }

        String str = bundle.getString("cloud_test_broadcast_update_md5_addr");
        if (str != null) {
            saveString(context, "key_BroadcastManageService_md5_url_", str);
        }

        str = bundle.getString("cloud_test_broadcast_update_content_addr");
        if (str != null) {
            saveString(context, "key_BroadcastManageService_content_url_", str);
        }
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args){
        IndentingPrintWriter ipw = new IndentingPrintWriter(writer, "  ");
        ipw.println("#######dump##BroadcastControl#######");
        // Prints each applied uid with its restricted broadcast types, taken from the list built
        // by the last apply.
        synchronized (mRulesLock) {
            for (int i = 0; i < mBcPolicyList.size(); i++) {
                ipw.println("uid " + ((BroadcastPolicy) mBcPolicyList.get(i)).mUid);
                ipw.println("polices: ");
                for (String policy : ((BroadcastPolicy) mBcPolicyList.get(i)).mRestrictTypes) {
                    ipw.println(" policy" + " = " + policy);
                }
            }
        }
        ipw.println("end#######dump##BroadcastControl#######end");
    }
}
