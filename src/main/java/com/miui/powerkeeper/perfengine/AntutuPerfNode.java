/*
 * Holds one percent range with its fps level, command ID, perflock ID and lists of ad-perf and
 * ad-perflock commands. The JSON constructor fills only the scalar fields and leaves the lists for
 * callers. copy puts another node's lists into new ArrayLists that still share the command
 * objects, and reset returns every field to its defaults.
 */
package com.miui.powerkeeper.perfengine;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class AntutuPerfNode {
    public int mBeginPercent = -1;
    public int mEndPercent = -1;
    public int mFPS = 60;
    public int mCMDID = -1;
    public int mPerflockID = -1;

    public ArrayList<String> mStrAdPerfCmdlist = new ArrayList<String>();
    public ArrayList<AdPerfCmd> mAdPerfCmdlist = new ArrayList<AdPerfCmd>();
    public ArrayList<String> mStrAdPerflockCmdlist = new ArrayList<String>();
    public ArrayList<AdPerflockCmd> mAdPerflockCmdlist = new ArrayList<AdPerflockCmd>();

    public AntutuPerfNode() {
    }

    public AntutuPerfNode(String range, JSONObject jsonObj) {
        try {
            // A range such as "20-40" gives begin 20 and end 40. Text without "-" throws at index
            // 1 after begin is set, so the catch leaves begin parsed and end at -1.
            mBeginPercent = Integer.parseInt(range.split("-")[0]);
            mEndPercent = Integer.parseInt(range.split("-")[1]);
            // A missing fps key counts as "high" and gives 1000, while any other string keeps the
            // default 60.
            String fpsStr = jsonObj.optString("fps", "high");
            if (fpsStr.equals("high")) {
                mFPS = 1000;
            }
            // Missing cmd or perflock keys give -10, unlike the -1 used by reset and the
            // no-argument constructor.
            mCMDID = jsonObj.optInt("cmd", -10);
            mPerflockID = jsonObj.optInt("perflock", -10);
        } catch (Exception e) {
            Log.w("PeGameController", "AntutuPerfNode parse json failed");
        }
    }

    public void copy(AntutuPerfNode input) {
        this.mBeginPercent = input.mBeginPercent;
        this.mEndPercent = input.mEndPercent;
        this.mFPS = input.mFPS;
        this.mCMDID = input.mCMDID;
        this.mPerflockID = input.mPerflockID;
        this.mStrAdPerfCmdlist = new ArrayList<String>(input.mStrAdPerfCmdlist);
        this.mAdPerfCmdlist = new ArrayList<AdPerfCmd>(input.mAdPerfCmdlist);
        this.mStrAdPerflockCmdlist = new ArrayList<String>(input.mStrAdPerflockCmdlist);
        this.mAdPerflockCmdlist = new ArrayList<AdPerflockCmd>(input.mAdPerflockCmdlist);
    }

    /**
     * Each ad-perf command is followed by ", ", but ad-perflock texts are appended with no
     * separator between them.
     */
    public StringBuilder dump() {
        StringBuilder result = new StringBuilder();
        result.append(this.mBeginPercent + "-" + this.mEndPercent + ", fps:" + this.mFPS + ", cmd:"
                + this.mCMDID + ", pl:" + this.mPerflockID + ", ");
        for (AdPerfCmd perfCmd : this.mAdPerfCmdlist) {
            result.append(perfCmd.dump() + ", ");
        }
        for (AdPerflockCmd perflockCmd : this.mAdPerflockCmdlist) {
            result.append(perflockCmd.dump());
        }

        return result;
    }

    /**
     * Both ends are inclusive: with range 20-40, both 20 and 40 match but 41 does not.
     */
    public boolean isPercentInMyRange(int percent) {
        return percent >= mBeginPercent && percent <= mEndPercent;
    }

    public void reset() {
        this.mBeginPercent = -1;
        this.mEndPercent = -1;
        this.mFPS = 60;
        this.mCMDID = -1;
        this.mPerflockID = -1;
        this.mStrAdPerfCmdlist = new ArrayList<String>();
        this.mAdPerfCmdlist = new ArrayList<AdPerfCmd>();
        this.mStrAdPerflockCmdlist = new ArrayList<String>();
        this.mAdPerflockCmdlist = new ArrayList<AdPerflockCmd>();
    }
}
