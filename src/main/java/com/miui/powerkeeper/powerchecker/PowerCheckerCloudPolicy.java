/*
 * Holds the power checker's tunable limits, seven per-type Policy entries (a trigger level and an
 * action rule) and twelve ignore lists, all filled from cloud configuration. updatePolicy pulls a
 * config Bundle and a map of ignored lists from PowerCheckerCloudConfigure and overwrites the
 * fields. Callers then read the limits through getters, read each type's settings through
 * getTriggerLevel and getActionRule, and ask whether a uid or name is exempt through the
 * is*Ignored methods. Until updatePolicy has run, the field defaults and empty lists apply, and
 * dump prints the current state.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;

import com.google.android.collect.Lists;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

public class PowerCheckerCloudPolicy {
    private static final String TAG = "PowerCheckerCloudPolicy";

    /**
     * These defaults last only until updatePolicy finds a config Bundle. A Bundle that lacks one
     * of the keys then sets the matching field to 0, because Bundle.getInt returns 0 for an absent
     * key.
     */
    private int mMinProcessTimeInterval = 180000;
    private int mMaxAppProcessCount = 10;
    private int mMaxTotalProcessCount = 20;
    private int mMinCheckTimeInterval = 600000;
    private int mNetworkSpeedThreshold = 10240;
    private int mAudioOnThreshold = 5;
    /**
     * Starts false, becomes true when a config Bundle is returned, and goes back to false whenever
     * a later update finds none.
     */
    private boolean mEnabled = false;

    private Context mContext;
    /**
     * Index i holds the Policy built with type i, so index, type and the name printed by toString
     * stay aligned for indices 0 to 6.
     */
    private Policy mPolicy[];

    /**
     * Lookups use List.contains, so matches are exact and case-sensitive. The "Detect" and
     * "Process" lists are kept separately, so a package can be exempt from one stage and not the
     * other.
     */
    private List mPartialWakelockDetectIgnoredList = Lists.newArrayList();
    private List mWifiScanDetectIgnoredList = Lists.newArrayList();
    private List mBgGPSTimeDetectIgnoredList = Lists.newArrayList();
    private List mBgCPUTimeDetectIgnoredList = Lists.newArrayList();
    private List mWakeupAlarmDetectIgnoredList = Lists.newArrayList();
    private List mMobileRadioDetectIgnoredList = Lists.newArrayList();
    private List mPartialWakelockProcessIgnoredList = Lists.newArrayList();
    private List mWifiScanProcessIgnoredList = Lists.newArrayList();
    private List mBgGPSTimeProcessIgnoredList = Lists.newArrayList();
    private List mBgCPUTimeProcessIgnoredList = Lists.newArrayList();
    private List mWakeupAlarmProcessIgnoredList = Lists.newArrayList();
    private List mMobileRadioProcessIgnoredList = Lists.newArrayList();

    public PowerCheckerCloudPolicy(Context context) {
        super();
        mContext = context;
        // one policy per power checker type
        mPolicy = new Policy[7];
        // The loop bound must equal the array size and the length required of the cloud arrays in
        // updateAbnormalConsumeConfig.
        for (int i = 0; i < 7; i++) {
            mPolicy[i] = new Policy(i);
        }
    }

    public void updatePolicy(){
        // Limits and per-type settings are applied first, then the ignore lists. Neither step
        // reads the other's result, and a failure in one does not stop the other.
        updateAbnormalConsumeConfig();
        updateGlobalWhiteLists();
    }

    private void updateAbnormalConsumeConfig() {
        // A null Bundle disables checking but leaves the limits and policies at their last values.
        Bundle bundle = PowerCheckerCloudConfigure.getAbnormalConsumeConfig(mContext);
        if (bundle != null) {
            // Set before the arrays are validated, so checking stays enabled even when the
            // per-type arrays are rejected below.
            mEnabled = true;
            setMinProcessTimeInterval(bundle.getInt("min_time_interval"));
            setMaxAppProcessCount(bundle.getInt("max_app_count"));
            setMaxTotalProcessCount(bundle.getInt("max_total_count"));
            setMinCheckTimeInterval(bundle.getInt("min_check_interval"));
            setNetworkSpeedThreshold(bundle.getInt("network_speed_threshold"));
            setAudioOnThreshold(bundle.getInt("audio_on_threshold"));
            int[] triggerLevel = bundle.getIntArray("trigger_level");
            // Both arrays must have exactly seven entries, one per checker type. For example, a
            // trigger array of length 6 logs an error, leaves all seven policies unchanged, and
            // the action rule array is never read. The arrays are applied only as a pair.
            if (triggerLevel != null && triggerLevel.length == 7) {
                int[] actionRule = bundle.getIntArray("action_rule");
                if (actionRule != null && actionRule.length == 7) {
                    for (int i = 0; i < 7; i++) {
                        // Element i of each array goes to type i, so the cloud arrays must follow
                        // the same type order as mPolicy.
                        mPolicy[i].setTriggerLevel(triggerLevel[i]);
                        mPolicy[i].setActionRule(actionRule[i]);
                    }
                } else {
                    Log.e(TAG, " updatePolicy, invalid action rule param: " + actionRule);
                }
            } else {
                Log.e(TAG, "updatePolicy, invalid trigger level param: " + triggerLevel);
            }
        }else{
            mEnabled = false;
        }
    }

    /**
     * Replaces each ignore list named in the cloud map. Lists whose key is missing keep their
     * previous contents, and keys that match no list are skipped. A null map leaves all twelve
     * lists as they were.
     */
    private void updateGlobalWhiteLists(){
        ArrayMap<String,List<String>> ignoredLists = PowerCheckerCloudConfigure.getIgnoredLists(mContext);
        if(ignoredLists == null){
            Log.e(TAG, "updateGlobalLists, no configuration for ignored lists!");
        }else{
            int size = ignoredLists.size();
            for(int i=0;i<size;i++){
                final String type = ignoredLists.keyAt(i);
                final List ignoredList = ignoredLists.valueAt(i);
                // Keys are matched by exact equals. The "sensor_gps" keys feed the BgGPSTime lists
                // and the "cpu_time" keys feed the BgCPUTime lists.
                if(type.equals("partial_wakelock_detect_ignored_list")){
                    // The old list object is emptied before the field is pointed at the map's
                    // list, so any other holder of the old reference now sees an empty list.
                    mPartialWakelockDetectIgnoredList.clear();
                    mPartialWakelockDetectIgnoredList = ignoredList;
                }else if(type.equals("wifi_scan_detect_ignored_list")){
                    mWifiScanDetectIgnoredList.clear();
                    mWifiScanDetectIgnoredList = ignoredList;
                }else if(type.equals("sensor_gps_detect_ignored_list")){
                    mBgGPSTimeDetectIgnoredList.clear();
                    mBgGPSTimeDetectIgnoredList = ignoredList;
                }else if(type.equals("cpu_time_detect_ignored_list")){
                    mBgCPUTimeDetectIgnoredList.clear();
                    mBgCPUTimeDetectIgnoredList = ignoredList;
                }else if(type.equals("wakeup_alarm_detect_ignored_list")){
                    mWakeupAlarmDetectIgnoredList.clear();
                    mWakeupAlarmDetectIgnoredList = ignoredList;
                }else if(type.equals("mobile_radio_detect_ignored_list")){
                    mMobileRadioDetectIgnoredList.clear();
                    mMobileRadioDetectIgnoredList = ignoredList;
                }else if(type.equals("partial_wakelock_process_ignored_list")){
                    mPartialWakelockProcessIgnoredList.clear();
                    mPartialWakelockProcessIgnoredList = ignoredList;
                }else if(type.equals("wifi_scan_process_ignored_list")){
                    mWifiScanProcessIgnoredList.clear();
                    mWifiScanProcessIgnoredList = ignoredList;
                }else if(type.equals("sensor_gps_process_ignored_list")){
                    mBgGPSTimeProcessIgnoredList.clear();
                    mBgGPSTimeProcessIgnoredList = ignoredList;
                }else if(type.equals("cpu_time_process_ignored_list")){
                    mBgCPUTimeProcessIgnoredList.clear();
                    mBgCPUTimeProcessIgnoredList = ignoredList;
                }else if(type.equals("wakeup_alarm_process_ignored_list")){
                    mWakeupAlarmProcessIgnoredList.clear();
                    mWakeupAlarmProcessIgnoredList = ignoredList;
                }else if(type.equals("mobile_radio_process_ignored_list")){
                    mMobileRadioProcessIgnoredList.clear();
                    mMobileRadioProcessIgnoredList = ignoredList;
                }
            }
        }
    }

    public boolean isPartialWakelockDetectIgnored(int uid) {
        // The uid is first resolved to a package name. A uid with no package name is never exempt,
        // whatever the list holds.
        String packageName = PowerCheckerCloudConfigure.getPackageNameByUid(mContext, uid);
        return packageName != null && mPartialWakelockDetectIgnoredList.contains(packageName);
    }

    public boolean isWifiScanDetectIgnored(int uid) {
        String packageName = PowerCheckerCloudConfigure.getPackageNameByUid(mContext, uid);
        return packageName != null && mWifiScanDetectIgnoredList.contains(packageName);
    }

    public boolean isBgGPSTimeDetectIgnored(int uid) {
        String packageName = PowerCheckerCloudConfigure.getPackageNameByUid(mContext, uid);
        return packageName != null && mBgGPSTimeDetectIgnoredList.contains(packageName);
    }

    /**
     * Compared directly against the list with no uid lookup, so entries must be written exactly as
     * the caller passes the name.
     */
    public boolean isBgCPUTimeDetectIgnored(String name) {
        return name != null && mBgCPUTimeDetectIgnoredList.contains(name);
    }

    /**
     * The alarm name is matched verbatim against the cloud list. A null name returns false.
     */
    public boolean isWakeupAlarmDetectIgnored(String alarmName) {
        return alarmName != null && mWakeupAlarmDetectIgnoredList.contains(alarmName);
    }

    public boolean isMobileRadioDetectIgnored(int uid) {
        String packageName = PowerCheckerCloudConfigure.getPackageNameByUid(mContext, uid);
        return packageName != null && mMobileRadioDetectIgnoredList.contains(packageName);
    }


    /**
     * The process-stage counterpart of isPartialWakelockDetectIgnored. It resolves the uid the
     * same way but checks a separately configured list.
     */
    public boolean isPartialWakelockProcessIgnored(int uid) {
        String packageName = PowerCheckerCloudConfigure.getPackageNameByUid(mContext, uid);
        return packageName != null && mPartialWakelockProcessIgnoredList.contains(packageName);
    }

    public boolean isWifiScanProcessIgnored(int uid) {
        String packageName = PowerCheckerCloudConfigure.getPackageNameByUid(mContext, uid);
        return packageName != null && mWifiScanProcessIgnoredList.contains(packageName);
    }

    public boolean isBgGPSTimeProcessIgnored(int uid) {
        String packageName = PowerCheckerCloudConfigure.getPackageNameByUid(mContext, uid);
        return packageName != null && mBgGPSTimeProcessIgnoredList.contains(packageName);
    }

    public boolean isBgCPUTimeProcessIgnored(String name) {
        return name != null && mBgCPUTimeProcessIgnoredList.contains(name);
    }

    public boolean isWakeupAlarmProcessIgnored(String alarmName) {
        return alarmName != null && mWakeupAlarmProcessIgnoredList.contains(alarmName);
    }

    public boolean isMobileRadioProcessIgnored(int uid) {
        String packageName = PowerCheckerCloudConfigure.getPackageNameByUid(mContext, uid);
        return packageName != null && mMobileRadioProcessIgnoredList.contains(packageName);
    }

    /**
     * True only after the most recent updatePolicy found a config Bundle.
     */
    public boolean isEnable(){
        return mEnabled;
    }

    public void setMinProcessTimeInterval(int minProcessTimeInterval) {
        mMinProcessTimeInterval = minProcessTimeInterval;
    }

    public int getMinProcessTimeInterval() {
        return mMinProcessTimeInterval;
    }

    public void setMaxAppProcessCount(int maxAppProcessCount) {
        mMaxAppProcessCount = maxAppProcessCount;
    }

    public int getMaxAppProcessCount() {
        return mMaxAppProcessCount;
    }

    public void setMaxTotalProcessCount(int maxProcessCount) {
        mMaxTotalProcessCount = maxProcessCount;
    }

    public int getMaxTotalProcessCount() {
        return mMaxTotalProcessCount;
    }

    public void setMinCheckTimeInterval(int minCheckTimeInterval) {
        mMinCheckTimeInterval = minCheckTimeInterval;
    }

    public int getMinCheckTimeInterval() {
        return mMinCheckTimeInterval;
    }

    public void setNetworkSpeedThreshold(int threshold) {
        mNetworkSpeedThreshold = threshold;
    }

    public int getNetworkSpeedThreshold() {
        return mNetworkSpeedThreshold;
    }

    public int getAudioOnThreshold() {
        return mAudioOnThreshold;
    }

    public void setAudioOnThreshold(int audioOnThreshold) {
        mAudioOnThreshold = audioOnThreshold;
    }

    /**
     * type indexes mPolicy directly, so any value outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getTriggerLevel(int type) {
        return mPolicy[type].getTriggerLevel();
    }

    public int getActionRule(int type) {
        return mPolicy[type].getActionRule();
    }

    /**
     * fd and args are not used. The output covers every field, one line per Policy through its
     * toString, and each list in its List.toString form.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("PowerCheckerCloudPolicy dump info");
        writer.println("  mEnabled =" + mEnabled);
        writer.println("  mMinProcessTimeInterval =" + mMinProcessTimeInterval);
        writer.println("  mMaxAppProcessCount =" + mMaxAppProcessCount);
        writer.println("  mMaxTotalProcessCount =" + mMaxTotalProcessCount);
        writer.println("  mMinCheckTimeInterval =" + mMinCheckTimeInterval);
        writer.println("  mNetworkSpeedThreshold =" + mNetworkSpeedThreshold);
        writer.println("  mAudioOnThreshold =" + mAudioOnThreshold);

        for(int i=0;i<7;i++){
            writer.println("  " + mPolicy[i]);
        }

        writer.println("  mPartialWakelockDetectIgnoredList =" + mPartialWakelockDetectIgnoredList);
        writer.println("  mWifiScanDetectIgnoredList =" + mWifiScanDetectIgnoredList);
        writer.println("  mBgGPSTimeDetectIgnoredList =" + mBgGPSTimeDetectIgnoredList);
        writer.println("  mBgCPUTimeDetectIgnoredList =" + mBgCPUTimeDetectIgnoredList);
        writer.println("  mWakeupAlarmDetectIgnoredList =" + mWakeupAlarmDetectIgnoredList);
        writer.println("  mMobileRadioDetectIgnoredList =" + mMobileRadioDetectIgnoredList);
        writer.println("  mPartialWakelockProcessIgnoredList =" + mPartialWakelockProcessIgnoredList);
        writer.println("  mWifiScanProcessIgnoredList =" + mWifiScanProcessIgnoredList);
        writer.println("  mBgGPSTimeProcessIgnoredList =" + mBgGPSTimeProcessIgnoredList);
        writer.println("  mBgCPUTimeProcessIgnoredList =" + mBgCPUTimeProcessIgnoredList);
        writer.println("  mWakeupAlarmProcessIgnoredList =" + mWakeupAlarmProcessIgnoredList);
        writer.println("  mMobileRadioProcessIgnoredList =" + mMobileRadioProcessIgnoredList);

        writer.println();
    }

    /**
     * Holds the settings for one checker type. Only the trigger level and action rule change after
     * construction; mType fixes the name used in toString.
     */
    class Policy {
        private int mType;
        private int mTriggerLevel;
        private int mActionRule;

        /**
         * New policies start at trigger level 1 and action rule 0. These values stay until a valid
         * pair of cloud arrays is applied.
         */
        public Policy(int type) {
            super();
            mType = type;
            mTriggerLevel = 1;
            mActionRule = 0;
        }

        public Policy(int type, int triggerLevel, int actionRule) {
            super();
            mType = type;
            mTriggerLevel = triggerLevel;
            mActionRule = actionRule;
        }

        public void setTriggerLevel(int triggerLevel) {
            mTriggerLevel = triggerLevel;
        }

        public int getTriggerLevel() {
            return mTriggerLevel;
        }

        public void setActionRule(int actionRule) {
            mActionRule = actionRule;
        }

        public int getActionRule() {
            return mActionRule;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Policy");
            // mType must be a valid index into POWER_CHECKER_TYPE_NAMES, or toString throws. This
            // holds for the types 0 to 6 that the outer constructor uses, provided that names
            // array has at least seven entries.
            sb.append("[").append(PowerCheckerManager.POWER_CHECKER_TYPE_NAMES[mType]).append("]:");
            sb.append(" triggerLevel=").append(mTriggerLevel);
            sb.append(", actionRule=").append(mActionRule);
            return sb.toString();
        }
    }
}
