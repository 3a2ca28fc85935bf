/*
 * Turns one app's broadcast settings into a BroadcastPolicy holding its uid and the restricted
 * broadcast contents, plus a delay value. The constructor resolves a semicolon-separated list of
 * broadcast ids through BroadcastMapList, and updateBroadcastList later merges more ids into the
 * same policy. toBroadcastRuleCheckerParams converts the stored delay into the Bundle that a rule
 * checker reads.
 */
package com.miui.powerkeeper.broadcastControl;

import android.os.Bundle;

import com.google.android.collect.Lists;
import com.miui.whetstone.BroadcastPolicy;

import java.util.ArrayList;

public class BroadcastCfgRule {
    public String mPkgName;
    //policy
    public BroadcastPolicy mBcPolicy = null;
    /**
     * Raw delay passed in by the caller: -1 and -2 are special cases in
     * toBroadcastRuleCheckerParams, and any other value is sent on as a period in minutes.
     */
    private int mBroadcastDelay;

    public BroadcastCfgRule(int uid, String pkgName, String rbc, int broadcastDelay) {
        // The id string is resolved here, so a non-numeric id makes Integer.parseInt throw out of
        // the constructor.
        this.mBcPolicy = new BroadcastPolicy(uid, revertBcNumbersToContents(rbc));
        this.mPkgName = pkgName;
        this.mBroadcastDelay = broadcastDelay;
    }

    /**
     * Maps an id string such as "3;5;3" to broadcast contents: each token is parsed and looked up,
     * unknown ids (null lookups) are dropped, and repeats are kept once, so that input yields at
     * most two entries; null input gives an empty array.
     */
    private String[] revertBcNumbersToContents(String bcs) {
        String[] bcNumbersArray;
        String[] bcContentsArray;
        String tmpBc = null;
        int bcNumber = 0;
        ArrayList bcContents = Lists.newArrayList();
        bcContents.clear();

        if (bcs == null) {
            bcContentsArray = (String[]) bcContents.toArray(new String[bcContents.size()]);
            return bcContentsArray;
        }

        // "*" and id 0 both collapse the result to the single entry from getBroadcast(0).
        if ("*".equals(bcs)) {
            tmpBc = BroadcastMapList.getBroadcast(0);
            bcContents.add(tmpBc);
            bcContentsArray = (String[]) bcContents.toArray(new String[bcContents.size()]);
            return bcContentsArray;
        }

        bcNumbersArray = bcs.split(";");
        for (String str : bcNumbersArray) {
            bcNumber = Integer.parseInt(str);
            if (bcNumber == 0) {
                // An id of 0 discards what was already collected and stops the loop, so "2;0;4"
                // yields only the getBroadcast(0) entry.
                bcContents.clear();
                tmpBc = BroadcastMapList.getBroadcast(bcNumber);
                bcContents.add(tmpBc);
                break;
            } else {
                tmpBc = BroadcastMapList.getBroadcast(bcNumber);
                if (tmpBc != null && !bcContents.contains(tmpBc)) {
                    bcContents.add(tmpBc);
                }
            }
        }

        bcContentsArray = (String[]) bcContents.toArray(new String[bcContents.size()]);
        return bcContentsArray;
    }

    /**
     * Merges more ids into the policy; once the current or the new list starts with the "all"
     * content, the policy is left unchanged.
     */
    public void updateBroadcastList(String broadcastIds) {
        ArrayList bcList;
        String[] newBcs;
        if (broadcastIds == null) {
            return;
        } else {
            if (mBcPolicy.mRestrictTypes != null && mBcPolicy.mRestrictTypes.length > 0
                    && mBcPolicy.mRestrictTypes[0].equalsIgnoreCase(BroadcastMapList.getBroadcastContentAll())) {
                return;
            }

            newBcs = revertBcNumbersToContents(broadcastIds);
            if (newBcs.length > 0 && newBcs[0].equalsIgnoreCase(BroadcastMapList.getBroadcastContentAll())) {
                return;
            }

            // Existing types come first and new ones are appended only if absent, so the merged
            // array has no duplicates and keeps the old order.
            bcList = Lists.newArrayList();;
            bcList.clear();
            for (String oneBc : mBcPolicy.mRestrictTypes) {
                bcList.add(oneBc);
            }

            for (String str : newBcs) {
                if (!bcList.contains(str)) {
                    bcList.add(str);
                }
            }
            mBcPolicy.mRestrictTypes = (String[]) bcList.toArray(new String[bcList.size()]);
        }
    }

    //construct param bundle with policy and delay period for application
    public Bundle toBroadcastRuleCheckerParams() {
        Bundle params = new Bundle();

        // Example: a delay of 30 gives POLICY 2 with DELAY_PERIOD_MINUTE 30, while -1 gives POLICY
        // 3 and -2 gives POLICY 1, neither with a period.
        if (-1 == mBroadcastDelay) {
            params.putInt("POLICY", 3);
        } else if (-2 == mBroadcastDelay) {
            params.putInt("POLICY", 1);
        } else {
            params.putInt("POLICY", 2);
            params.putInt("DELAY_PERIOD_MINUTE", mBroadcastDelay);
        }
        return params;
    }

    public String toString() {
        String name = "{";
        name = name + mPkgName + " uid: " + mBcPolicy.mUid + " mBroadcastDelay:" + mBroadcastDelay;
        name += "}";
        return name;
    }
}
