/*
 * Holds one power-limit violation report: who caused it, its type, priority, action and timestamp,
 * plus the keyword and summary text built by PowerCheckerProcessNotifier. The record renders
 * itself as plain text for dump and as a JSON object for analytics upload. Both renderings format
 * the record time with the notifier's shared date formatter.
 */
package com.miui.powerkeeper.powerchecker;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class PowerExceedRecord {

    public int mUid;
    public int mRecordType;
    public long mRecordTime;
    public long mBatteryRealTime;
    public String mPackageName;
    public String mPackageVersion;
    public String mProcName;
    public int mPriority;
    public int mAction;
    public StringBuilder mKeywords;
    public StringBuilder mSummaryDesc;
    /**
     * Kept only to reach the notifier's mDateFormatter.
     */
    final PowerCheckerProcessNotifier notifier;

    protected PowerExceedRecord(final PowerCheckerProcessNotifier notifier,int uid, int recordType, String pkgName,
                              String pkgVersion, String procName, int priority, int action,
                              StringBuilder keywords, StringBuilder summaryDesc, long batteryRealTime) {
        this.notifier=notifier;
        mUid = uid;
        mRecordType = recordType;
        // Wall-clock time at construction. updateAction does not change it.
        mRecordTime = System.currentTimeMillis();
        mBatteryRealTime = batteryRealTime;
        mPackageName = pkgName;
        mPackageVersion = pkgVersion;
        mProcName = procName;
        mPriority = priority;
        mAction = action;
        // The builders are stored as given, not copied.
        mKeywords = keywords;
        mSummaryDesc = summaryDesc;
    }

    public void updateAction(int action) {
        if (action != mAction)
            mAction = action;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("priority:" + mPriority + "\n");
        sb.append("action:" + mAction + "\n");
        sb.append("keyword: " + mKeywords + "\n");
        sb.append("uid = " + mUid + "\n");
        // CPU records carry a null package name, so the process name is shown in its place.
        sb.append("package_name = " + ((mPackageName != null) ? mPackageName : mProcName) + "\n");
        if (mPackageVersion != null)
            sb.append("package_version = " + mPackageVersion + "\n");
        sb.append("record_time: " + notifier.mDateFormatter.format(new Date(mRecordTime)) + "\n");
        StringBuilder ssb = new StringBuilder();
        PowerCheckerUtils.formatTimeMs(ssb, mBatteryRealTime / 1000);
        sb.append("time_on_battery: " + ssb.toString() + "\n");
        sb.append("summary description:" + "\n" + mSummaryDesc);

        return sb.toString();
    }

    public JSONObject toJson() {
        try {
            JSONObject jSon = new JSONObject();
            jSon.put(PowerCheckerProcessNotifier.KEY_TYPE, mRecordType);
            jSon.put(PowerCheckerProcessNotifier.KEY_PRIORITY, mPriority);
            jSon.put(PowerCheckerProcessNotifier.KEY_ACTION, mAction);
            jSon.put(PowerCheckerProcessNotifier.KEY_UID, mUid);
            jSon.put(PowerCheckerProcessNotifier.KEY_PACKAGE_NAME, (mPackageName != null) ? mPackageName : mProcName);
            if(mPackageVersion != null)
                jSon.put(PowerCheckerProcessNotifier.KEY_PACKAGE_VERSION, mPackageVersion);
            jSon.put(PowerCheckerProcessNotifier.KEY_RECORD_TIME, notifier.mDateFormatter.format(new Date(mRecordTime)));
            // time_on_battery is the raw value divided by 1000. The summary is prefixed with the
            // same value in formatted form.
            jSon.put(PowerCheckerProcessNotifier.KEY_TIME_ON_BATTERY, mBatteryRealTime / 1000);
            StringBuilder ssb = new StringBuilder();
            PowerCheckerUtils.formatTimeMs(ssb, mBatteryRealTime / 1000);
            jSon.put(PowerCheckerProcessNotifier.KEY_SUMMARY, "Time on Battery:" + ssb.toString() + "\n" + mSummaryDesc);
            return jSon;
        } catch (JSONException e) {
            Log.e("PowerChecker.ProcessNotifier", "toJson", e);
        }
        return null;
    }
}
