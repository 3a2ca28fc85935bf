/*
 * Gathers evidence about one abnormal standby sampling window: wakeup reasons, partial and kernel
 * wakelocks, idle ratios, AOD time, average current, signal data and requested log kinds. Setters
 * match raw TimerEntry lists by substring, file the chosen entries in mWakeupMap or mWakelockMap
 * under integer codes, and pass category numbers through DfsUtils.addLogBit into mLogFlags.
 * Getters then expose the maps, values and flags. mLogTypes is a separate mask that addLogTypes
 * ORs into and getLogTypes turns into names. Set mSamplingTimeMs before setPartialWakelocks,
 * because its audio filter compares against it.
 */
package com.miui.powerkeeper.dfs;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class StandbyAbnormalData{
    public static final String TAG = "DFS-AbnormalData";

    /**
     * Single-bit masks for mLogTypes, each tested by getLogTypes for one name; bluetooth uses bit
     * 8 and wifi bit 9.
     */
    public static final int LOG_TYPE_OFFLINE_LOG_KERNEL        = 0x1;
    public static final int LOG_TYPE_OFFLINE_LOG_LOGCAT        = 0x1 << 1;
    public static final int LOG_TYPE_STABILITY                 = 0x1 << 2;
    public static final int LOG_TYPE_OFFLINE_LOGCAT_MODEM      = 0x1 << 3;
    public static final int LOG_TYPE_OFFLINE_LOGCAT_AUDIO      = 0x1 << 4;
    public static final int LOG_TYPE_OFFLINE_LOGCAT_GPS        = 0x1 << 5;
    public static final int LOG_TYPE_OFFLINE_LOGCAT_SENSOR     = 0x1 << 6;
    public static final int LOG_TYPE_OFFLINE_LOGCAT_CHARGER    = 0x1 << 7;
    /**
     * A plain value of 12 rather than a single bit; getLogTypes does not test it.
     */
    public static final int LOG_TYPE_TOTAL                     = 12;
    public static final int LOG_TYPE_WIFI_LOG                  = 0x1 << 9;
    public static final int LOG_TYPE_BT_LOG                    = 0x1 << 8;
    public static final int LOG_TYPE_QSEE_LOG                  = 0x1 << 10;
    public static final int LOG_TYPE_UART                      = 0x1 << 11;

    /**
     * START and AUDIO share the value 0, so the "greater than START" test in setPartialWakelocks
     * matches phone and music but not audio; getWakelockIgnoredType returns -1 for any other name.
     */
    public static final int IGNORED_WL_TYPE_START = 0;
    public static final int IGNORED_WL_TYPE_AUDIO = 0;
    public static final int IGNORED_WL_TYPE_PHONE = 1;
    public static final int IGNORED_WL_TYPE_MUSIC = 2;

    public int scene = 1;

    public int mEventId = 0;
    private int mAodTime;
    private int mAvgCurrent;
    /**
     * Read by the audio filter in setPartialWakelocks and printed by toString.
     */
    public long mSamplingTimeMs;
    /**
     * Filled only while DfsUtils.DEBUG is set and read only by toString; when a list is null,
     * toString prints it as empty.
     */
    private ArrayList<DfsUtils.TimerEntry> mWakeupReasons, mWakelocks, mWakelocksKernel;
    private int mLogTypes = 0;

    /**
     * Both ratios stay -1 until their setters run, and toString prints that value as is.
     */
    private int mDeviceIdleDeepRadio = -1;
    private int mDeviceIdleRadio = -1;

    /**
     * Built up by the setters through DfsUtils.addLogBit, with no reset in this class, so flags
     * from every call stay in place.
     */
    public int mLogFlags = 0;
    /**
     * Keyed by the code from getWakeupType; each value gathers the TimerEntries filed under that
     * code.
     */
    private final HashMap<Integer, WakeupData> mWakeupMap = new HashMap<>();
    /**
     * Holds at most two keys: 903111401 for partial wakelocks and 903111402 for the kernel
     * wakelock.
     */
    private final HashMap<Integer, WakelockData> mWakelockMap = new HashMap<>();

    /**
     * Stays null until setSignalStrengthData receives non-null data for that kind.
     */
    private SignalStrengthData phoneSignalStrengthData = null;
    private SignalStrengthData wifiSignalStrengthData = null;

    public static class SubsystemData {
        String name;
        long durationS;
        int ratio ;
    }

    /**
     * Pairs a label from DfsUtils.eventIdToString with the wakeup entries filed under one code.
     */
    public static class WakeupData {
        String wakeupType;
        ArrayList<DfsUtils.TimerEntry> wakeupSource = new ArrayList<>();
    }

    /**
     * wakelockPkgs is a comma-joined list of package names for partial wakelocks, or the literal
     * "kernel".
     */
    public static class WakelockData {
        String wakelockPkgs;
        ArrayList<DfsUtils.TimerEntry> wakelockSource = new ArrayList<>();
    }

    /**
     * toString prints only totalTimeS and poorTimeS from these fields.
     */
    public static class SignalStrengthData {
        long totalTimeS;
        long poorTimeS;
        long activeTimeMs;
        long packages;
        long bytes;
    }

    /**
     * Get-or-create: the first entry for a code creates a WakeupData labelled from that code, and
     * later entries append to it. The lookup and insert run under this object's monitor so they
     * happen as one step.
     */
    private void addStringToMaps(HashMap<Integer, WakeupData> reasonMaps,
                                 int type, DfsUtils.TimerEntry timerEntry) {
        synchronized (this) {
            WakeupData data = reasonMaps.get(type);
            if (data != null) {
                data.wakeupSource.add(timerEntry);
            } else {
                data = new WakeupData();
                data.wakeupSource.add(timerEntry);
                data.wakeupType = DfsUtils.eventIdToString(type);
                reasonMaps.put(type, data);
            }
        }
    }

    /**
     * Tests are case-sensitive and run in this order, so the first match wins. For example
     * "qcom_rx_wakelock" gives 903111325, and a name containing both "wlan" and "smp2p" also gives
     * 903111325. A name matching none gives 903111399.
     */
    public static int getWakeupType(String wakeup) {
        int type;
        if (wakeup.contains("WLAN") || wakeup.contains("wlan")
            || wakeup.contains("qcom_rx_wakelock")) {
            type = 903111325;
        } else if (wakeup.contains("bluetooth") || wakeup.contains("bt_drv_io")
            || wakeup.contains("hs_uart_wakeup")) {
            type = 903111321;
        } else if (wakeup.contains("smp2p")) {
            type = 903111330;
        } else if (wakeup.contains("IPA_")) {
            type = 903111328;
        } else if (wakeup.contains("fts") || wakeup.contains("xiaomi_tp")) {
            type = 903111322;
        } else if (wakeup.contains("AON")){
            type = 903111323;
        } else {
            type = 903111399;
        }
        return type;
    }

    /**
     * "AudioMix" is checked first, so a name containing both "AudioMix" and "Music" counts as
     * audio (0), not music.
     */
    public static int getWakelockIgnoredType(String wl) {
        int ignoredType;
        if (wl.contains("AudioMix")) {
            ignoredType = IGNORED_WL_TYPE_AUDIO;
        } else if (wl.contains("Music") || wl.contains("music")){
            ignoredType = IGNORED_WL_TYPE_MUSIC;
        } else if (wl.contains("ImsPhoneConnection")){
            ignoredType = IGNORED_WL_TYPE_PHONE;
        }else {
            ignoredType = -1;
        }
        return ignoredType;
    }

    public void setmDeviceIdleRadio(int mDeviceIdleRadio) {
        this.mDeviceIdleRadio = mDeviceIdleRadio;
        // Both idle-ratio setters record the same two flags, 16 and 14.
        mLogFlags = DfsUtils.addLogBit(16,mLogFlags);
        mLogFlags = DfsUtils.addLogBit(14,mLogFlags);
    }

    public void setmDeviceIdleDeepRadio(int mDeviceIdleDeepRadio) {
        this.mDeviceIdleDeepRadio = mDeviceIdleDeepRadio;
        mLogFlags = DfsUtils.addLogBit(16,mLogFlags);
        mLogFlags = DfsUtils.addLogBit(14,mLogFlags);
    }

    /**
     * Walks the list in order and reacts to the first entry. A phone or music entry ends the call
     * with nothing stored. A short audio entry also ends the call. Any other entry, including a
     * long enough audio one, is filed under 903111401.
     */
    public void setPartialWakelocks(ArrayList<DfsUtils.TimerEntry> wakelocks) {
        // The first list is stored as is, not copied, and later lists are appended into that same
        // list object.
        if (DfsUtils.DEBUG) {
            if (mWakelocks == null) {
                mWakelocks = wakelocks;
            } else {
                mWakelocks.addAll(wakelocks);
            }
        }
        for (DfsUtils.TimerEntry entry : wakelocks) {
            // Returning here, rather than skipping, means entries after a phone or music wakelock
            // are never looked at.
            if (getWakelockIgnoredType(entry.name) > IGNORED_WL_TYPE_START) {
                Log.d(TAG, "Ignore the partial wakelocks. name=" + entry.name);
                return;
            } else if (getWakelockIgnoredType(entry.name)==IGNORED_WL_TYPE_AUDIO &&
                    entry.timeUs / 900 < mSamplingTimeMs) {
                // Divides timeUs by 900 and compares the result with the sampling time in ms.
                // Example: timeUs 9,000,000 gives 10,000, so with mSamplingTimeMs 20,000 the entry
                // is dropped, while with 5,000 it is kept.
                return;
            } else {
                // Package names come from the entry uid through DfsUtils.getPackageForUid and are
                // comma-appended to earlier names.
                WakelockData data = mWakelockMap.get(903111401);
                if (data != null) {
                    data.wakelockSource.add(entry);
                    data.wakelockPkgs = data.wakelockPkgs
                            + "," + DfsUtils.getPackageForUid(entry.id);
                    // Once a record exists, possibly from an earlier call, each later entry keeps
                    // being appended until the list ends or an ignored entry returns.
                    continue;
                } else {
                    data = new WakelockData();
                    data.wakelockSource.add(entry);
                    data.wakelockPkgs = DfsUtils.getPackageForUid(entry.id);
                    mWakelockMap.put(903111401, data);
                    // Flags 7 and 1, and flag 21 for names containing "job" in any case, are set
                    // only when the record is first created.
                    mLogFlags = DfsUtils.addLogBit(7, mLogFlags);
                    mLogFlags = DfsUtils.addLogBit(1, mLogFlags);
                    if (entry.name.toLowerCase(Locale.getDefault()).contains("job")) {
                        mLogFlags = DfsUtils.addLogBit(21, mLogFlags);
                    }
                }
                // On a call that creates the record, only that first entry is stored and the rest
                // of the list is skipped.
                break;
            }
        }
    }

    /**
     * Picks one kernel wakelock: the first entry whose name lacks "PowerManagerService.WakeLocks".
     * If every entry has it, the last one scanned is used instead. Example: [PMS.WakeLocks a, foo,
     * bar] picks foo, and [PMS.WakeLocks a, PMS.WakeLocks b] picks b. An empty list stores
     * nothing.
     */
    public void setKernelWakelocks(ArrayList<DfsUtils.TimerEntry> wakelocksKernel) {
        if (DfsUtils.DEBUG) {
            if (mWakelocksKernel == null) {
                mWakelocksKernel = wakelocksKernel;
            } else {
                mWakelocksKernel.addAll(wakelocksKernel);
            }
        }
        DfsUtils.TimerEntry specialWakelock = null, normalWakelock = null;
        for (DfsUtils.TimerEntry entry : wakelocksKernel) {
            if (!entry.name.contains("PowerManagerService.WakeLocks")) {
                normalWakelock = entry;
                break;
            } else {
                Log.d(TAG, "Special kernel wakelocks. name=" + entry.name);
                specialWakelock = entry;
            }
        }
        // A normal entry always wins over any special entry seen before it.
        if (normalWakelock != null)
            specialWakelock = normalWakelock;
        if (specialWakelock != null) {
            WakelockData data = new WakelockData();
            data.wakelockSource.add(specialWakelock);
            data.wakelockPkgs = "kernel";
            // A new WakelockData is put each time, so a later call replaces the earlier kernel
            // record instead of adding to it.
            mWakelockMap.put(903111402, data);
            mLogFlags = DfsUtils.addLogBit(7, mLogFlags);
        }
    }

    /**
     * Files one wakeup reason. Entries coded 903111399 are skipped, and so, under DEBUG, are
     * entries whose code differs from that of DfsUtils.debugWakeup. The first remaining entry is
     * filed and the call returns. If none remains, the list's first entry is filed under
     * 903111399.
     */
    public void setWakeupReasons(ArrayList<DfsUtils.TimerEntry> wakeupReasons) {
        if (DfsUtils.DEBUG) {
            // Unlike the wakelock lists, each call replaces the kept list rather than appending to
            // it.
            mWakeupReasons = wakeupReasons;
        }
        for (DfsUtils.TimerEntry entry : wakeupReasons) {
            int type = getWakeupType(entry.name);

            if (type == 903111399) {
                continue;
            }
            if (DfsUtils.DEBUG) {
                if (DfsUtils.debugWakeup != null &&
                        type != getWakeupType(DfsUtils.debugWakeup)) {
                    Log.d(TAG, "Debugging for " + DfsUtils.debugWakeup +
                            ", So ignore " + entry.name);
                    continue;
                }
            }
            // Each code files the entry and records its own flags. The wlan code 903111325 records
            // 2 and 12, and 903111328 records 5 and 13, the same pairs that setSignalStrengthData
            // uses.
            switch (type) {
                case 903111321:
                    addStringToMaps(mWakeupMap,
                        903111321, entry);
                    mLogFlags = DfsUtils.addLogBit(3, mLogFlags);
                    break;
                case 903111325:
                    addStringToMaps(mWakeupMap,
                        903111325, entry);
                    mLogFlags = DfsUtils.addLogBit(2, mLogFlags);
                    mLogFlags = DfsUtils.addLogBit(12, mLogFlags);
                    break;
                case 903111328:
                    addStringToMaps(mWakeupMap, 903111328, entry);
                    mLogFlags = DfsUtils.addLogBit(5, mLogFlags);
                    mLogFlags = DfsUtils.addLogBit(13, mLogFlags);
                    break;
                case 903111323:
                    addStringToMaps(mWakeupMap, 903111323, entry);
                    mLogFlags = DfsUtils.addLogBit(11, mLogFlags);
                    break;
                case 903111322:
                    addStringToMaps(mWakeupMap, 903111322, entry);
                    mLogFlags = DfsUtils.addLogBit(10, mLogFlags);
                    break;
                case 903111330:
                    addStringToMaps(mWakeupMap, 903111330, entry);
                    mLogFlags = DfsUtils.addLogBit(4, mLogFlags);
                    break;
                default:
                    break;
            }
            // Only one wakeup reason is filed per call, even when later entries would also match.
            return;
        }
        // Reached only when no entry was filed, and it needs a non-empty list, since get(0) throws
        // IndexOutOfBoundsException on an empty one. Example: ["abc","def"] files "abc" under
        // 903111399 with flags 1 and 20.
        addStringToMaps(mWakeupMap,
                903111399, wakeupReasons.get(0));
        mLogFlags = DfsUtils.addLogBit(1, mLogFlags);
        mLogFlags = DfsUtils.addLogBit(20, mLogFlags);
    }

    /**
     * Returns the live map, so changes made by the caller and by later setter calls are visible
     * through it.
     */
    public HashMap<Integer, WakelockData> getWakelocks() {
        return mWakelockMap;
    }

    public HashMap<Integer, WakeupData> getWakeupReasons() {
        return mWakeupMap;
    }

    public void setAvgCurrent(int avgCurrent) {
        mAvgCurrent = avgCurrent;
    }

    public void setAodTime(int aodTime) {
        mAodTime = aodTime;
        // Recording the AOD time also sets flag 18.
        mLogFlags = DfsUtils.addLogBit(
                18, mLogFlags);
    }

    public void addLogTypes(int logTypes) {
        // ORs in the mask, so repeated calls add to the set of kinds.
        mLogTypes |= logTypes;
    }

    /**
     * Returns null when the mask is 0. Otherwise it returns names in a fixed order, with wifi_log
     * before bt_log. Example: mask 0x201 gives ["offline_kernel","wifi_log"].
     */
    @Nullable
    public String[] getLogTypes() {
        if(mLogTypes == 0) {
            Log.d(TAG, "No logs are enabled.");
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            if ((mLogTypes & LOG_TYPE_OFFLINE_LOG_KERNEL) != 0) {
                builder.append("offline_kernel").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_OFFLINE_LOG_LOGCAT) != 0) {
                builder.append("offline_logcat").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_STABILITY) != 0) {
                builder.append("stability_log").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_OFFLINE_LOGCAT_MODEM) != 0) {
                builder.append("offline_modem").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_OFFLINE_LOGCAT_AUDIO) != 0) {
                builder.append("offline_audio").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_OFFLINE_LOGCAT_GPS) != 0) {
                builder.append("offline_gps").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_OFFLINE_LOGCAT_SENSOR) != 0) {
                builder.append("offline_sensor").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_OFFLINE_LOGCAT_CHARGER) != 0) {
                builder.append("offline_charger").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_WIFI_LOG) != 0) {
                builder.append("wifi_log").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_BT_LOG) != 0) {
                builder.append("bt_log").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_QSEE_LOG) != 0) {
                builder.append("qsee_log").append(" ");
            }
            if ((mLogTypes & LOG_TYPE_UART) != 0) {
                builder.append("uart_log").append(" ");
            }
            // Trimming removes the trailing space before the split, so the array holds no empty
            // last element.
            return builder.toString().trim().split(" ");
        }
    }

    public int getAvgCurrent() {
        return mAvgCurrent;
    }

    public int getAod() {
        return mAodTime;
    }

    public int getLogFlags() {
        return mLogFlags;
    }

    public int getmDeviceIdleDeepRadio() {
        return mDeviceIdleDeepRadio;
    }

    public int getmDeviceIdleRadio() {
        return mDeviceIdleRadio;
    }

    /**
     * Either result may be null until a matching setSignalStrengthData call.
     */
    public SignalStrengthData getSignalStrengthData(boolean wifiSignal) {
        return wifiSignal ? wifiSignalStrengthData : phoneSignalStrengthData;
    }

    public void setSignalStrengthData(SignalStrengthData data, boolean wifiSignal) {
        // Null data changes nothing, so earlier data and flags stay in place.
        if(null==data) {
            return;
        }
        if (wifiSignal) {
            wifiSignalStrengthData = data;
            mLogFlags = DfsUtils.addLogBit(2, mLogFlags);
            mLogFlags = DfsUtils.addLogBit(
                    12, mLogFlags);
        } else {
            phoneSignalStrengthData = data;
            mLogFlags = DfsUtils.addLogBit(5, mLogFlags);
            mLogFlags = DfsUtils.addLogBit(
                    13, mLogFlags);
        }
    }

    /**
     * Builds a fixed-order text dump. The raw wakeup and wakelock lines appear only when DEBUG
     * kept those lists. getLogTypes is called only when the mask is non-zero, so its null path is
     * not taken here.
     */
    @Override
    @NonNull
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format("mLogFlags = 0x%x", mLogFlags)).append("\n");
        builder.append("SamplingDurationMs:").append(mSamplingTimeMs).append("\n");
        builder.append("avgCurrent=").append(getAvgCurrent()).append("\n");
        builder.append("aod enabled timeS=").append(mAodTime).append("\n");
        builder.append("Idle_ratio_deep:").append(mDeviceIdleDeepRadio).append("\n");
        builder.append("Idle_ratio_all:").append(mDeviceIdleRadio).append("\n");
        builder.append(String.format("mLogTypes = 0x%x", mLogTypes));

        if (null != mWakeupReasons) {
            for (int i=0; i< mWakeupReasons.size(); i++) {
                builder.append("\n").append("Wakeup Reason: ")
                        .append(mWakeupReasons.get(i).name)
                        .append(" time:").append(mWakeupReasons.get(i).timeUs)
                        .append(" (").append(mWakeupReasons.get(i).count).append(" times)");
            }
        } else {
            builder.append("\n").append("Wakeup reasons is empty.");
        }

        if (null != mWakelocks) {
            for (int i=0; i< mWakelocks.size(); i++) {
                builder.append("\n").append("Partial Wakelocks: uid=").append(mWakelocks.get(i).id)
                        .append("(").append(DfsUtils.getPackageForUid(mWakelocks.get(i).id))
                        .append(") ").append(mWakelocks.get(i).name)
                        .append(" time:").append(mWakelocks.get(i).timeUs)
                        .append(" (").append(mWakelocks.get(i).count).append(" times)");
            }
        } else {
            builder.append("\n").append("Partial Wakelocks is empty.");
        }

        if (null != mWakelocksKernel) {
            for (int i=0; i<mWakelocksKernel.size(); i++) {
                builder.append("\n").append("Kernel Wakelocks: uid=").append(mWakelocksKernel.get(i).id)
                        .append("(").append(DfsUtils.getPackageForUid(mWakelocksKernel.get(i).id))
                        .append(") ").append(mWakelocksKernel.get(i).name)
                        .append(" time:").append(mWakelocksKernel.get(i).timeUs)
                        .append(" (").append(mWakelocksKernel.get(i).count).append(" times)");
            }
        } else {
            builder.append("\n").append("Kernel Wakelocks is empty.");
        }

        if (mLogTypes !=0) {
            builder.append("\n").append("Log enabled types: ")
                    .append("\n").append("  ").append(Arrays.toString(getLogTypes()));
        }

        if (null != phoneSignalStrengthData) {
            builder.append("\n").append("phoneSignalStrengthData data: total=")
                    .append(phoneSignalStrengthData.totalTimeS)
                    .append("s, poor=").append(phoneSignalStrengthData.poorTimeS).append("s");
        }

        if (null != wifiSignalStrengthData) {
            builder.append("\n").append("wifiSignalStrengthData data: total=")
                    .append(wifiSignalStrengthData.totalTimeS)
                    .append("s, poor=").append(wifiSignalStrengthData.poorTimeS).append("s");
        }
        return builder.toString();
    }

}
