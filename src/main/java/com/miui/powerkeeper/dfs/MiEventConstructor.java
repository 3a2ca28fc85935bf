/*
 * Turns standby-abnormality records and app-usage findings into MiEvent objects and sends them
 * with MiSight.sendEvent. For a StandbyAbnormalData, upToMiSight picks a builder by its mEventId,
 * and the builder appends zero or more events to a shared list. The first event in that list then
 * gets a logRequired string, may be added to a bounded history, and is sent. The two app-usage
 * methods build and send their events directly, without the builders or the history.
 */
package com.miui.powerkeeper.dfs;

import android.util.IndentingPrintWriter;
import android.util.Log;

import com.miui.misight.MiEvent;
import com.miui.misight.MiSight;
import com.miui.powerkeeper.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A single shared instance is kept through getInstance, so every caller adds to the same
 * reportHistory that dump prints.
 */
public class MiEventConstructor {

    public static final String TAG = "DFS-MiEventConstructor";

    /**
     * Sets how many history lines are kept: 30 when DfsUtils.DEBUG is true, otherwise 10.
     */
    public static final int REPORT_HISTORY_SIZE = DfsUtils.DEBUG ? 30 : 10;
    /**
     * Holds the newest lines at the tail; upToMiSight adds to it only on development or debug
     * builds.
     */
    private final ArrayDeque<String> reportHistory = new ArrayDeque();
    private static MiEventConstructor sInstance = null;

    private MiEventConstructor() {

    }

    /**
     * The method is synchronized, so threads racing on the first call still create only one
     * instance.
     */
    public static synchronized MiEventConstructor getInstance() {
        if (sInstance == null) {
            sInstance = new MiEventConstructor();
        }
        return sInstance;
    }

    /**
     * Prints the history from oldest to newest, one indented line per sent event.
     */
    public void dump(IndentingPrintWriter indentingPrintWriter) {
        indentingPrintWriter.println("Event report history:");
        indentingPrintWriter.increaseIndent();
        Iterator<String> it = reportHistory.iterator();
        while (it.hasNext()) {
            indentingPrintWriter.println(it.next());
        }
        indentingPrintWriter.decreaseIndent();
    }

    /**
     * If the chosen builder adds nothing, nothing is logged, recorded or sent.
     */
    public void upToMiSight(StandbyAbnormalData abnormalData) {
        ArrayList<MiEvent> arrayList = new ArrayList<>();
        int i = abnormalData.mEventId;
        if (i == 903111101) {
            constructAodEvent(arrayList, abnormalData);
        } else if (i == 903111201) {
            constructLogEvent(arrayList, abnormalData);
        } else if (i != 903111412) {
            switch (i) {
                case 903111311:
                    constructWakeupReasonEvent(arrayList, abnormalData);
                    break;
                case 903111401:
                case 903111402:
                    constructWakelockEvent(arrayList, abnormalData);
                    break;
                default:
                    switch (i) {
                        case 903111413:
                            constructSignalStrength(arrayList, abnormalData, false);
                            break;
                        case 903111414:
                            constructSignalStrength(arrayList, abnormalData, true);
                            break;
                        // Any id with no builder leaves the list empty, so the method returns
                        // without sending.
                        default:
                            if (i == 903111501) {
                                constructOtherEvent(arrayList, abnormalData);
                                break;
                            }
                            break;
                    }
            }
        } else {
            constructDeviceIdle(arrayList, abnormalData);
        }
        if (!arrayList.isEmpty()) {
            // The record's log flags go through DfsUtils.addLogBit twice, with arguments 0 and
            // then 1, and the result is turned into the logRequired text.
            int addLogBit = DfsUtils.addLogBit(1, DfsUtils.addLogBit(0, abnormalData.getLogFlags()));
            String logFlagsToString = DfsUtils.logFlagsToString(addLogBit);
            // Only the first collected event is sent. The wakelock and wakeup builders can add one
            // event per map key, and which one comes first follows HashMap iteration order.
            MiEvent miEvent = arrayList.get(0);
            if (miEvent == null) {
                return;
            }
            // Events with id 903111501 get the flag string for -1 instead of the record's own
            // flags.
            if (miEvent.getEventId() == 903111501) {
                miEvent.addStr("logRequired", DfsUtils.logFlagsToString(-1));
            } else {
                miEvent.addStr("logRequired", logFlagsToString);
            }
            // The history entry is the formatted current time, the event id and the event's string
            // form.
            if (Utils.isDevelopmentOrDebugVersion()) {
                String str = DateFormat.getDateTimeInstance().format(Long.valueOf(System.currentTimeMillis())) + " " + miEvent.getEventId() + ":" + miEvent.getMiEventStr();
                reportHistory.addLast(str);
                // Works as a ring buffer. When the limit is 10, the eleventh entry pushes the size
                // to 11 and the oldest entry is removed.
                if (reportHistory.size() > REPORT_HISTORY_SIZE) {
                    reportHistory.removeFirst();
                }
            }
            Log.d(TAG, "upToMiSight event=" + miEvent.getEventId() + ", logRequired=" + logFlagsToString);
            MiSight.sendEvent(miEvent);
        }
    }

    /**
     * Builds nothing when the reasons list is empty. Otherwise each reason becomes a child event,
     * and the children go into one parent event that is sent. The int argument is passed to
     * DfsUtils.logFlagsToString unchanged.
     */
    public void upToMiSightAppUsage(String str, float f, float f2, long j, ArrayList<UsageAppTracker.AbnormalReason> arrayList, int i) {
        if (!arrayList.isEmpty()) {
            MiEvent[] miEventArr = new MiEvent[arrayList.size()];
            // Each child keeps the index of its reason, so the reasons array has the same order as
            // the list.
            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                MiEvent miEvent = new MiEvent(903112001);
                miEvent.addInt("reasonId", arrayList.get(i2).reasonId);
                miEvent.addStr("reasonDesc", arrayList.get(i2).reasonDesc);
                miEvent.addStrArray("reasonParam", arrayList.get(i2).reasonParams);
                miEventArr[i2] = miEvent;
            }
            MiEvent miEvent2 = new MiEvent(903112000);
            miEvent2.addStr("packageName", str);
            miEvent2.addFloat("standardCurrent", f);
            miEvent2.addFloat("avgCurrent", f2);
            // Integer division truncates: 90,500 gives 90.
            miEvent2.addLong("durationS", j / 1000);
            miEvent2.addMiEventArray("reasons", miEventArr);
            miEvent2.addStr("logRequired", DfsUtils.logFlagsToString(i));
            MiSight.sendEvent(miEvent2);
            Log.d(TAG, "upToMiSightAppUsage done. Event: " + miEvent2.getEventId() + ", " + miEvent2.getMiEventStr());
        }
    }

    /**
     * Uses the same event id as upToMiSightAppUsage, but carries only a package name, current and
     * reason text, with no logRequired field.
     */
    public void upToMiSightAppUsageSignalPool(String str, float f, String str2) {
        Log.d(TAG, "upToMiSightAppUsageSignalPool pkgName=" + str + ", current=" + f + ", reason=" + str2);
        MiEvent miEvent = new MiEvent(903112000);
        miEvent.addStr("packageName", str);
        miEvent.addFloat("avgCurrent", f);
        miEvent.addStr("reason", str2);
        MiSight.sendEvent(miEvent);
    }

    /**
     * Adds an event only when getAod() is positive; isRestore is always false here.
     */
    private void constructAodEvent(ArrayList<MiEvent> arrayList, StandbyAbnormalData abnormalData) {
        if (abnormalData.getAod() > 0) {
            MiEvent miEvent = new MiEvent(903111101);
            miEvent.addBool("isRestore", false);
            miEvent.addInt("avgCurrent", abnormalData.getAvgCurrent());
            arrayList.add(miEvent);
        }
    }

    private void constructDeviceIdle(ArrayList<MiEvent> arrayList, StandbyAbnormalData abnormalData) {
        // A negative getmDeviceIdleRadio value means no event is built.
        if (abnormalData.getmDeviceIdleRadio() >= 0) {
            MiEvent miEvent = new MiEvent(903111412);
            miEvent.addInt("idle_ratio_deep", abnormalData.getmDeviceIdleDeepRadio());
            miEvent.addInt("idle_ratio_all", abnormalData.getmDeviceIdleRadio());
            // Integer division, then a cast to int: 3,600,000 becomes 3600.
            miEvent.addInt("screen_off_time", (int) (abnormalData.mSamplingTimeMs / 1000));
            arrayList.add(miEvent);
        }
    }

    /**
     * The boolean picks both the event id and the data set: true gives 903111414, false gives
     * 903111413.
     */
    private void constructSignalStrength(ArrayList<MiEvent> arrayList, StandbyAbnormalData abnormalData, boolean z) {
        int i = 903111414;
        if (!z) {
            i = 903111413;
        }
        // When the data for that flag is null, no event is built.
        if (abnormalData.getSignalStrengthData(z) != null) {
            MiEvent miEvent = new MiEvent(i);
            miEvent.addInt("duration", (int) abnormalData.getSignalStrengthData(z).totalTimeS);
            miEvent.addInt("poor_duration", (int) abnormalData.getSignalStrengthData(z).poorTimeS);
            arrayList.add(miEvent);
        }
    }

    /**
     * Builds one parent event per map key that has a non-empty source list. Each source entry
     * becomes a 903111601 child event.
     */
    private void constructWakelockEvent(ArrayList<MiEvent> arrayList, StandbyAbnormalData abnormalData) {
        MiEvent miEvent;
        HashMap<Integer, StandbyAbnormalData.WakelockData> wakelocks = abnormalData.getWakelocks();
        for (Integer intValue : wakelocks.keySet()) {
            StandbyAbnormalData.WakelockData wakelockData = wakelocks.get(intValue);
            if (wakelockData != null && !wakelockData.wakelockSource.isEmpty()) {
                MiEvent[] miEvent2 = new MiEvent[wakelockData.wakelockSource.size()];
                for (int i = 0; i < miEvent2.length; i++) {
                    DfsUtils.TimerEntry timerEntry = wakelockData.wakelockSource.get(i);
                    miEvent = new MiEvent(903111601);
                    // For key 903111401, the package comes from the entry id through
                    // DfsUtils.getPackageForUid. For any other key, the fixed label kernelWakelock
                    // is used.
                    if (intValue.intValue() == 903111401) {
                        miEvent.addStr("pkgName", DfsUtils.getPackageForUid(timerEntry.id));
                    } else {
                        miEvent.addStr("pkgName", "kernelWakelock");
                    }
                    miEvent.addStr("tag", timerEntry.name);
                    miEvent.addInt("count", timerEntry.count);
                    // timeUs divided by 1000 and cast to int: 2,500,000 gives 2500.
                    miEvent.addInt("duration", (int) (timerEntry.timeUs / 1000));
                    miEvent2[i] = miEvent;
                }
                // The parent takes the map key as its event id. This key also chooses whether the
                // children go under partialWakelocks, together with wakelockPkgs, or under
                // kernelWakelocks.
                miEvent = new MiEvent(intValue.intValue());
                if (intValue.intValue() == 903111401) {
                    miEvent.addMiEventArray("partialWakelocks", miEvent2);
                    miEvent.addStr("wakelockPkgs", wakelockData.wakelockPkgs);
                } else {
                    miEvent.addMiEventArray("kernelWakelocks", miEvent2);
                }
                arrayList.add(miEvent);
            }
        }
    }

    /**
     * Like the wakelock builder, but the children have no package name, and every parent uses id
     * 903111311 whatever its map key is.
     */
    private void constructWakeupReasonEvent(ArrayList<MiEvent> arrayList, StandbyAbnormalData abnormalData) {
        HashMap<Integer, StandbyAbnormalData.WakeupData> wakeupReasons = abnormalData.getWakeupReasons();
        for (Integer intValue : wakeupReasons.keySet()) {
            StandbyAbnormalData.WakeupData wakeupData = wakeupReasons.get(intValue);
            // Null entries and empty source lists are skipped, so a map with only such entries
            // adds no event.
            if (wakeupData != null && !wakeupData.wakeupSource.isEmpty()) {
                MiEvent[] miEventArr = new MiEvent[wakeupData.wakeupSource.size()];
                for (int i = 0; i < miEventArr.length; i++) {
                    DfsUtils.TimerEntry timerEntry = wakeupData.wakeupSource.get(i);
                    MiEvent miEvent = new MiEvent(903111601);
                    miEvent.addStr("tag", timerEntry.name);
                    miEvent.addInt("count", timerEntry.count);
                    miEvent.addInt("duration", (int) (timerEntry.timeUs / 1000));
                    miEventArr[i] = miEvent;
                }
                MiEvent miEvent2 = new MiEvent(903111311);
                miEvent2.addMiEventArray("wakeupSource", miEventArr);
                miEvent2.addStr("wakeupType", wakeupData.wakeupType);
                arrayList.add(miEvent2);
            }
        }
    }

    /**
     * A null or empty log-type array adds no event.
     */
    private void constructLogEvent(ArrayList<MiEvent> arrayList, StandbyAbnormalData abnormalData) {
        String[] logTypes = abnormalData.getLogTypes();
        if (logTypes != null && logTypes.length != 0) {
            MiEvent miEvent = new MiEvent(903111201);
            miEvent.addStrArray("logTypes", logTypes);
            arrayList.add(miEvent);
        }
    }

    /**
     * Adds its event every time, with no condition, so id 903111501 always leads to a send.
     */
    private void constructOtherEvent(ArrayList<MiEvent> arrayList, StandbyAbnormalData abnormalData) {
        MiEvent miEvent = new MiEvent(903111501);
        miEvent.addInt("avgCurrent", abnormalData.getAvgCurrent());
        arrayList.add(miEvent);
    }
}
