/*
 * Builds the per-uid BroadcastCfgRule list from the broadcast manage rules stored in the cloud app
 * config table. getAllCfgRules rebuilds the list on each call: it reads every table row as a
 * BroadcastManageRule, applies the rules naming one package first and the "*" rules second, and
 * does this for each running user and for the XSpace user when it is running. Rules for the same
 * uid are merged, so one uid ends up with one BroadcastCfgRule. All public entry points hold
 * mRulesLock, and the private builders run only inside getAllCfgRules.
 */
package com.miui.powerkeeper.broadcastControl;

import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.UserCheckManager;
import com.miui.powerkeeper.provider.BroadcastManageCloudAppConfigureHelper;
import com.miui.powerkeeper.provider.BroadcastManageGlobalConfigureHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BroadcastCfgRuleGenerater {
    private final String TAG = "BroadcastCfgRuleGenerater";
    private final boolean DEBUG = Build.IS_DEBUGGABLE;
    private Context mContext;
    private UserCheckManager mUserCheckManager;

    /**
     * Shared result list of BroadcastCfgRule, cleared and refilled by generateBroadcastCfgRules;
     * holds at most one entry per uid because new entries are added only after
     * getBroadcastCfgRuleByUid finds none.
     */
    private ArrayList mBroadcastCfgRules;
    private final Object mRulesLock = new Object();

    public BroadcastCfgRuleGenerater(Context context) {
        synchronized (mRulesLock) {
            mContext = context;
            mUserCheckManager = PowerKeeperManager.getInstance(mContext).getUserCheckManager();
            mBroadcastCfgRules = new ArrayList();
        }
    }

    /**
     * Reads the global delay straight from the global config helper; nothing is cached here.
     */
    public int getGlobleBDelay() {
        synchronized (mRulesLock) {
            return BroadcastManageGlobalConfigureHelper.getBroadcastDelay(mContext);
        }
    }

    public boolean getGlobleBroadcastEnableStat() {
        synchronized (mRulesLock) {
            return BroadcastManageGlobalConfigureHelper.getBroadcastStatus(mContext);
        }
    }

    //read broadcast manage rules from database table
    private ArrayList generateBroadcastManageRules() {
        // Each row from the cloud app config table becomes one BroadcastManageRule; in debuggable
        // builds every rule is also logged.
        ArrayList broadcastManageRules = new ArrayList();
        broadcastManageRules.clear();
        List<BroadcastManageCloudAppConfigureHelper> list =
                (List<BroadcastManageCloudAppConfigureHelper>) BroadcastManageCloudAppConfigureHelper.createFromTable(mContext);
        for (BroadcastManageCloudAppConfigureHelper broadcastManageRule: list) {
            broadcastManageRules.add(broadcastManageRule.toBroadcastManageRule());
        }

        for (BroadcastManageRule rule : (ArrayList<BroadcastManageRule>) broadcastManageRules) {
            if (DEBUG) Log.d(TAG, rule.toString());
        }
        return broadcastManageRules;
    }

    /**
     * Linear scan by uid, so a rebuild costs rules times list size; returns null when no entry
     * exists yet.
     */
    private BroadcastCfgRule getBroadcastCfgRuleByUid(int uid) {
        for (BroadcastCfgRule rule : (ArrayList<BroadcastCfgRule>) mBroadcastCfgRules) {
            if (uid == rule.mBcPolicy.mUid) {
                return rule;
            }
        }
        return null;
    }

    //generate cfg rules for all app pkgs from a rule whose app name is *
    private void generateBroadcastCfgRulesForAllPkgs(BroadcastManageRule rule) {
        // Only rules whose app_name is "*" are handled here; rules for a single package are
        // handled by generateBroadcastCfgRulesForPkg.
        if (!"*".equalsIgnoreCase(rule.app_name)) {
            return;
        }

        //loop for all normal user id
        for (int i = 0, runningUsers[] = mUserCheckManager.getRunningUsers(); i < runningUsers.length; i++) {
            int userId = runningUsers[i];
            // Each package of this user is visited with its uid; packages in the rule's exception
            // list and uids that UserHandle.isApp rejects are skipped.
            Map<String, Integer> usc = PowerKeeperManager.getInstance(mContext).getPackageUidsMap(userId);
            for (String pkg : usc.keySet()) {
                Integer uid = usc.get(pkg);
                if (!rule.isPkgInExceptionPkgList(pkg)) {
                    if (!UserHandle.isApp(uid.intValue())) continue;
                    BroadcastCfgRule broadcastCfgRule = getBroadcastCfgRuleByUid(uid.intValue());
                    // A uid met for the first time gets a new rule with this rule's delay; a uid
                    // already present only has the broadcast ids merged in and keeps the delay it
                    // was created with.
                    if (broadcastCfgRule == null) {
                        //new rule generated, add to mBroadcastCfgRules
                        broadcastCfgRule = new BroadcastCfgRule(uid.intValue(), pkg,
                                rule.broadcast_ids_restricted, revertManageRuleDelayTimeToCfgRuleDelayTime(rule.broadcastDelay));
                        mBroadcastCfgRules.add(broadcastCfgRule);
                        continue;
                    }
                    //update broadcast list to existing rule
                    broadcastCfgRule.updateBroadcastList(rule.broadcast_ids_restricted);
                }
            }
        }

        //x space running too
        if (mUserCheckManager.isXSpaceRunning()) {
            // The XSpace user is handled with the same steps as the running users above.
            int userId = mUserCheckManager.getXSpaceUserId();
            Map<String, Integer> usc = PowerKeeperManager.getInstance(mContext).getPackageUidsMap(userId);
            for (String pkg : usc.keySet()) {
                Integer uid = usc.get(pkg);
                if (!rule.isPkgInExceptionPkgList(pkg)) {
                    if (!UserHandle.isApp(uid.intValue())) continue;
                    BroadcastCfgRule broadcastCfgRule = getBroadcastCfgRuleByUid(uid.intValue());
                    if (broadcastCfgRule == null) {
                        //new rule generated, add to mBroadcastCfgRules
                        broadcastCfgRule = new BroadcastCfgRule(uid.intValue(), pkg,
                                rule.broadcast_ids_restricted, revertManageRuleDelayTimeToCfgRuleDelayTime(rule.broadcastDelay));
                        mBroadcastCfgRules.add(broadcastCfgRule);
                        continue;
                    }
                    //update broadcast list to existing rule
                    broadcastCfgRule.updateBroadcastList(rule.broadcast_ids_restricted);
                }
            }
        }
    }

    /**
     * A manage delay of -100 means the global delay from the config helper is used; any other
     * value, including -1 and -2, is passed through unchanged.
     */
    private int revertManageRuleDelayTimeToCfgRuleDelayTime(int manageDelay) {
        if (-100 == manageDelay) {
            return BroadcastManageGlobalConfigureHelper.getBroadcastDelay(mContext);
        }

        return manageDelay;
    }

    //generate cfg rules for the pkg named by the rule
    private void generateBroadcastCfgRulesForPkg(BroadcastManageRule bmRule) {
        // Rules with app_name "*" are skipped here so that each rule is applied by exactly one of
        // the two builders.
        if ("*".equalsIgnoreCase(bmRule.app_name)) {
            return;
        }

        //loop for all normal user id
        for (int i = 0, runningUsers[] = mUserCheckManager.getRunningUsers(); i < runningUsers.length; i++) {
            int userId = runningUsers[i];
            Map<String, Integer> usc = PowerKeeperManager.getInstance(mContext).getPackageUidsMap(userId);
            for (String pkg : usc.keySet()) {
                //only care about pkgs in rule
                if (!pkg.equalsIgnoreCase(bmRule.app_name)) {
                    continue;
                }

                //filter pkgs in exception pkg list of rule
                if (bmRule.isPkgInExceptionPkgList(pkg)) {
                    continue;
                }

                //check uid
                Integer uid = usc.get(pkg);
                if (!UserHandle.isApp(uid.intValue())) {
                    continue;
                }

                // When two package rules name the same package, the first one in table order sets
                // the delay and later ones only add broadcast ids.
                BroadcastCfgRule broadcastCfgRule = getBroadcastCfgRuleByUid(uid.intValue());
                //create new policy for this pkg
                if (broadcastCfgRule == null) {
                    //New rule generated, add to mBroadcastCfgRules
                    broadcastCfgRule = new BroadcastCfgRule(uid.intValue(), pkg,
                            bmRule.broadcast_ids_restricted, revertManageRuleDelayTimeToCfgRuleDelayTime(bmRule.broadcastDelay));
                    mBroadcastCfgRules.add(broadcastCfgRule);
                } else {
                    //broadcast action exist, add new restrict policy to exist policy
                    broadcastCfgRule.updateBroadcastList(bmRule.broadcast_ids_restricted);
                }
            }
        }

        //x space running too
        if (mUserCheckManager.isXSpaceRunning()) {
            // The XSpace user is handled with the same matching steps as the running users above.
            int userId = mUserCheckManager.getXSpaceUserId();
            Map<String, Integer> usc = PowerKeeperManager.getInstance(mContext).getPackageUidsMap(userId);
            for (String pkg : usc.keySet()) {
                //only care about pkgs in rule
                if (!pkg.equalsIgnoreCase(bmRule.app_name)) {
                    continue;
                }

                //filter pkgs in exception pkg list of rule
                if (bmRule.isPkgInExceptionPkgList(pkg)) {
                    continue;
                }

                //check uid
                Integer uid = usc.get(pkg);
                if (!UserHandle.isApp(uid.intValue())) {
                    continue;
                }

                BroadcastCfgRule broadcastCfgRule = getBroadcastCfgRuleByUid(uid.intValue());
                //create new policy for this pkg
                if (broadcastCfgRule == null) {
                    //New rule generated, add to mBroadcastCfgRules
                    broadcastCfgRule = new BroadcastCfgRule(uid.intValue(), pkg,
                            bmRule.broadcast_ids_restricted, revertManageRuleDelayTimeToCfgRuleDelayTime(bmRule.broadcastDelay));
                    mBroadcastCfgRules.add(broadcastCfgRule);
                } else {
                    //broadcast action exist, add new restrict policy to exist policy
                    broadcastCfgRule.updateBroadcastList(bmRule.broadcast_ids_restricted);
                }
            }
        }
    }

    // 1.first priority: apk which appName = pkg : delay, broadcast.
    // 2.second priority: all apk which appName = * and pkg not in exception list : delay, broadcast.
    private void generateBroadcastCfgRules() {
        // Clearing first means entries from a previous call never carry over; the result depends
        // only on the table and the current users.
        mBroadcastCfgRules.clear();

        ArrayList broadcastManageRules = generateBroadcastManageRules();

        // Package rules run in a full pass before any "*" rule, so a package's own delay wins; for
        // example, a package rule with delay 10 and a "*" rule with delay 60 leave that app at 10
        // with both sets of broadcasts.
        for (BroadcastManageRule broadcastManageRule : (ArrayList<BroadcastManageRule>) broadcastManageRules) {
            generateBroadcastCfgRulesForPkg(broadcastManageRule);
        }

        for (BroadcastManageRule broadcastManageRule : (ArrayList<BroadcastManageRule>) broadcastManageRules) {
            generateBroadcastCfgRulesForAllPkgs(broadcastManageRule);
        }
    }

    /**
     * Returns the internal list itself, which the next call clears and refills under the same
     * lock.
     */
    public ArrayList getAllCfgRules() {
        synchronized (mRulesLock) {
            generateBroadcastCfgRules();
            return mBroadcastCfgRules;
        }
    }

}
