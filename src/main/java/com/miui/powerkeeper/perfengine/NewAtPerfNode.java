/*
 * One scene entry of the per-version table. Its key names a previous activity, a current activity
 * and a logcat marker, and its config gives a frame-rate setting and three numeric ids that
 * NewAdvanceSchedApps later fills with the matching command strings.
 */
package com.miui.powerkeeper.perfengine;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewAtPerfNode {
    public String mPrevActivity = "";
    public String mNowActivity = "";
    public String mLogcat = "";
    public String mKey = "";
    public int mFPS = 60;
    public int mCMDID = -1;
    public int mQPerflockID = -1;
    public int mMPerflockID = -1;
    public ArrayList<String> mStrAdPerfCmdlist = new ArrayList();
    public String mStrQPerflockCmd = "";
    public String mStrMPerflockCmd = "";

    public NewAtPerfNode() {
    }

    /**
     * Parses a key of the form prev#now#logcat. "A#B#C" fills all three fields, while any other
     * part count leaves them empty; this includes "A#B#", which Java's split trims to two parts.
     * Ids absent from jcfg become -10, distinct from the -1 that the field defaults and reset()
     * use.
     */
    public NewAtPerfNode(String skey, JSONObject jcfg) {
        try {
            this.mKey = skey;
            String[] keys = skey.split("#");
            if (keys.length == 3) {
                this.mPrevActivity = keys[0];
                this.mNowActivity = keys[1];
                this.mLogcat = keys[2];
            }

            // A missing fps counts as "high" and gives 1000; any other value leaves mFPS at 60.
            String fps = jcfg.optString("fps", "high");
            if (fps.equals("high")) {
                this.mFPS = 1000;
            }

            this.mCMDID = jcfg.optInt("cmd", -10);
            this.mQPerflockID = jcfg.optInt("q_perflock", -10);
            this.mMPerflockID = jcfg.optInt("m_perflock", -10);
        } catch (Exception ex) {
            Log.w("PeGameController", "AntutuPerfNode parse json failed");
        }

    }

    public void copy(NewAtPerfNode src) {
        this.mPrevActivity = src.mPrevActivity;
        this.mNowActivity = src.mNowActivity;
        this.mLogcat = src.mLogcat;
        this.mKey = src.mKey;
        this.mFPS = src.mFPS;
        this.mCMDID = src.mCMDID;
        this.mQPerflockID = src.mQPerflockID;
        this.mMPerflockID = src.mMPerflockID;
        // The list is copied so the two nodes' lists can change independently.
        this.mStrAdPerfCmdlist = new ArrayList(src.mStrAdPerfCmdlist);
        this.mStrQPerflockCmd = src.mStrQPerflockCmd;
        this.mStrMPerflockCmd = src.mStrMPerflockCmd;
    }

    /**
     * Builds text for verbose logging: the key, fps, ids and each command, then the Q and M
     * strings on their own lines.
     */
    public StringBuilder dump() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.mKey + ", fps:" + this.mFPS + ", cmd:" + this.mCMDID + ", plQ:"
                + this.mQPerflockID + ", , plM:" + this.mMPerflockID + ", ");

        for (String adPerfCmd : this.mStrAdPerfCmdlist) {
            ret.append(adPerfCmd + ", ");
        }

        ret.append("\n Q:" + this.mStrQPerflockCmd + ",");
        ret.append("\n M:" + this.mStrMPerflockCmd + ",");
        return ret;
    }

    /**
     * Matches the whole key, not only its logcat part; a null key throws.
     */
    public boolean isInMyRange(String key) {
        if (key.equals(this.mKey)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Substring test: a log line "xx START yy" matches a node whose marker is "START". If either
     * side is empty the result is false.
     */
    public boolean isMyLog(String keyLog) {
        if (!TextUtils.isEmpty(keyLog) && !TextUtils.isEmpty(this.mLogcat) && keyLog.contains(this.mLogcat)) {
            return true;
        }
        return false;
    }

    /**
     * Restores the same values a no-argument construction gives.
     */
    public void reset() {
        this.mPrevActivity = "";
        this.mNowActivity = "";
        this.mLogcat = "";
        this.mKey = "";
        this.mFPS = 60;
        this.mCMDID = -1;
        this.mQPerflockID = -1;
        this.mMPerflockID = -1;
        this.mStrAdPerfCmdlist = new ArrayList();
        this.mStrQPerflockCmd = "";
        this.mStrMPerflockCmd = "";
    }
}
