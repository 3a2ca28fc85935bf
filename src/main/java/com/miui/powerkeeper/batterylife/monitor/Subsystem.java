/*
 * Reports per-subsystem sleep time over an interval by comparing two snapshots from a
 * SubsystemStatsSource obtained through ServiceHub. reset() stores a baseline snapshot and its
 * elapsedRealtime. getUploadData reads a fresh snapshot and, for each entry matched by position
 * and name, produces the sleep-time delta, the interval, the sleep ratio and the current state.
 * dump prints those items, and also the raw pairs when PowerLog.D is set. getUploadData returns
 * null until reset() has run once, because no baseline exists before that.
 */
package com.miui.powerkeeper.batterylife.monitor;

import android.annotation.Nullable;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.IndentingPrintWriter;

import com.miui.powerkeeper.siming.shaosi.SubsystemStatsSource;
import com.miui.powerkeeper.utils.PowerLog;

import services.ServiceHub;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class Subsystem implements Resource {
    /**
     * Null when the service lookup fails. Every method then returns early or returns null.
     */
    SubsystemStatsSource mSubsystemN;
    /**
     * Set only when PowerLog.D is true, and read only by the raw debug print.
     */
    private ArrayList<SubsystemStatsSource.SubsystemStat> mNewDataList;
    private ArrayList<SubsystemStatsSource.SubsystemStat> mLastDataList;
    private long mLastReadingRealtimeMs;
    private long mNewReadingRealtimeMs;

    protected Subsystem() {
        // The cast throws ClassCastException if ServiceHub returns a different type.
        mSubsystemN = (SubsystemStatsSource) ServiceHub.getInstance().getService(101);
    }

    /**
     * Prints one item as name, interval, sleep time, ratio and status.
     */
    private void printMap(Map<String, Object> item, PrintWriter writer) {
        writer.print(item.get("subsystem_name"));
        writer.println(": " + item.get("sampling_duration_ms") + "ms, "
                + item.get("sleep_time_ms") + "ms, "
                + item.get("sleep_ratio") + ", "
                + item.get("sleep_status"));
    }

    /**
     * New and last lists are paired by index, which assumes both come back in the same order;
     * entries beyond the shorter list are not printed.
     */
    private void printSubSystem(PrintWriter writer, String filter){
        writer.println();
        if(mNewDataList != null && mLastDataList != null) {
            for (int i = 0; i < mNewDataList.size() && i < mLastDataList.size(); i++) {
                SubsystemStatsSource.SubsystemStat newStat = mNewDataList.get(i);
                SubsystemStatsSource.SubsystemStat lastStat = mLastDataList.get(i);
                // Skips subsystems that have never entered or exited sleep. lastStat is not
                // checked for null.
                if(newStat != null && (newStat.enterCount != 0 || newStat.exitCount != 0)) {
                    //add filter here to filter unwanted items
                    if(filter == null || filter.equals(newStat.name)) {
                        writer.print(newStat.name + "(new): ");
                        writer.println(newStat.sleepTimeMs + "ms" + ", " + newStat.exitCount + ", " + newStat.enterCount + ", " + newStat.details);

                        writer.print(lastStat.name + "(last): ");
                        writer.println(lastStat.sleepTimeMs + "ms" + ", " + lastStat.exitCount + ", " + lastStat.enterCount + ", " + lastStat.details);
                    }
                }
            }
        }
    }

    private void readSubsystemData(){
        if(mSubsystemN == null){
            return;
        }
        // Only this method moves the baseline, so every report measures from the last reset().
        mLastDataList = mSubsystemN.getStats();
        mLastReadingRealtimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void dump(PrintWriter writer, String[] args) {
        // Dumping re-reads the stats and moves mNewReadingRealtimeMs.
        ArrayList<Map<String, Object>> dataList = getUploadData();
        if (dataList == null) {
            writer.println("Subsystem data is empty.");
            return;
        }
        writer.println("Subsystem:");
        IndentingPrintWriter ipWriter = new IndentingPrintWriter(writer);
        ipWriter.increaseIndent();;

        ipWriter.println("LastRealtimeMs=" + mLastReadingRealtimeMs);
        ipWriter.println("NewRealtimeMs=" + mNewReadingRealtimeMs);

        String selection = null;
        // args[0], if given, limits output to that one subsystem name.
        if(args != null && args.length > 0) selection = args[0];

        for(int i = 0; i < dataList.size(); i++) {
            if(selection == null || selection.equals(dataList.get(i).get("subsystem_name"))) {
                printMap(dataList.get(i), ipWriter);
            }
        }

        if(PowerLog.D) printSubSystem(ipWriter, selection);

        ipWriter.println();
    }

    @Nullable
    @Override
    public ArrayList<Map<String, Object>> getUploadData() {
        if (mSubsystemN == null) return null;

        ArrayList<Map<String, Object>> uploadList = new ArrayList<>();
        ArrayList<SubsystemStatsSource.SubsystemStat> statsList = mSubsystemN.getStats();

        // Returns null when no baseline has been taken or the source gives no stats.
        if (statsList == null || mLastDataList == null)
            return null;

        if (PowerLog.D) mNewDataList = statsList;
        mNewReadingRealtimeMs = SystemClock.elapsedRealtime();

        long duration = mNewReadingRealtimeMs - mLastReadingRealtimeMs;

        // Pairs entries by position. A name mismatch skips that position instead of searching for
        // the right entry.
        for(int i = 0 ; i < statsList.size() && i < mLastDataList.size(); i++) {
            SubsystemStatsSource.SubsystemStat newStat = statsList.get(i);
            SubsystemStatsSource.SubsystemStat lastStat = mLastDataList.get(i);

            if(newStat.name.equals(lastStat.name)) {
                if(newStat.exitCount != 0 || newStat.enterCount != 0) {
                    Map<String, Object> item = new ArrayMap<String, Object>();
                    item.put("sampling_duration_ms", duration);
                    item.put("sleep_time_ms", newStat.sleepTimeMs - lastStat.sleepTimeMs);
                    item.put("subsystem_name", newStat.name);
                    // Example: 4500 ms of sleep over 9000 ms gives "50.00%". The default locale
                    // decides the decimal separator.
                    item.put("sleep_ratio", String.format(Locale.getDefault(), "%.2f", (newStat.sleepTimeMs - lastStat.sleepTimeMs) * 100.0F / duration) + "%");
                    // When the enter count is equal to or greater than the exit count, the
                    // subsystem is taken to be asleep now.
                    item.put("sleep_status", newStat.enterCount >= newStat.exitCount ? 0 : 1); //0:enter sleep;1:exit sleep
                    uploadList.add(item);
                }
            }
        }

        return uploadList;
    }

    @Override
    public void reset() {
        // Takes a new baseline, which starts the next interval.
        readSubsystemData();
    }
}
