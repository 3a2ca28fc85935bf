/*
 * Tracks how long each uid stays in the foreground and how far the battery capacity falls
 * meanwhile, then attaches those totals to the top-apps list. A session runs from startNewData()
 * or the previous addLastAppDataToTmpList() to the next addLastAppDataToTmpList(), and its totals
 * go into the tmp maps. addTmpAppDataToList() moves them into the main maps, and
 * combineFgDataToTopApps() copies them onto the MyBatterySipper entries. updateTopAppsUsageList()
 * builds that list from BSHelper's current usage list against the previous snapshot, then keeps
 * the current list as the next snapshot.
 */
package com.miui.powerkeeper.batterylife.topapps;

import android.content.Context;
import android.util.SparseArray;

import com.android.internal.os.BatterySipper;
import com.miui.powerkeeper.batterylife.data.MyBatterySipper;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class TopAppsManager {
    public static final String TAG = "BL-" + TopAppsManager.class.getSimpleName();

    private Context mContext;
    /**
     * Epoch ms when the current session began; while it is 0 the next addLastAppDataToTmpList()
     * only starts a session and records nothing.
     */
    private long mStartTime;
    private double mStartPower;
    private List<MyBatterySipper> mUsageList = null;
    /**
     * Snapshot that the next updateTopAppsUsageList() compares against.
     */
    private List<BatterySipper> mOrigUsageList = null;
    // foreground time and consumed power per uid; the tmp lists collect data
    // until addTmpAppDataToList() merges them into the main lists.
    private SparseArray<Long> mFgTimes = new SparseArray<Long>();
    private SparseArray<Long> mTmpFgTimes = new SparseArray<Long>();
    private SparseArray<Double> mTotalPowerList = new SparseArray<Double>();
    private SparseArray<Double> mTmpTotalPowerList = new SparseArray<Double>();

    /**
     * Taking the first snapshot here gives updateTopAppsUsageList() a baseline from the start.
     */
    public TopAppsManager(Context context) {
        mContext = context;
        resetOrigUsageList();
    }

    /**
     * A session counts only if one was started, it lasted at least 60 s and the capacity fell. For
     * example, starting at 80.0 and called 90 s later at 79.5 adds 90000 ms and 0.5 to uid's tmp
     * totals. Either way the next session starts now at the current capacity, so short or
     * non-draining sessions are dropped rather than carried over.
     */
    public void addLastAppDataToTmpList(int uid) {
        long endTime = System.currentTimeMillis();
        double capacity = BSHelper.getCurrentBatteryCap(mContext);
        if (mStartTime != 0 && (endTime - mStartTime) >= 60 * 1000
                && !(capacity >= mStartPower)) {
            // append acts like put when uid is not above the largest key, so an existing entry is
            // replaced by the new sum.
            mTmpFgTimes.append(uid, (endTime - mStartTime) + mTmpFgTimes.get(uid, (long)0));
            mStartTime = endTime;
            mTmpTotalPowerList.append(uid, (mStartPower - capacity) + mTmpTotalPowerList.get(uid, 0.0));
        } else {
            mStartTime = endTime;
        }
        mStartPower = capacity;
    }

    /**
     * Adds each tmp total onto the main maps but keeps the tmp maps, so clearTmpData() must run
     * before the next merge or the same sessions are counted twice.
     */
    public void addTmpAppDataToList() {
        for (int i = 0; i < mTmpFgTimes.size(); i++) {
            mFgTimes.put(mTmpFgTimes.keyAt(i),
                    mTmpFgTimes.valueAt(i) + mFgTimes.get(mTmpFgTimes.keyAt(i), (long)0));
        }
        for (int i = 0; i < mTmpTotalPowerList.size(); i++) {
            mTotalPowerList.put(mTmpTotalPowerList.keyAt(i),
                    mTmpTotalPowerList.valueAt(i) + mTotalPowerList.get(mTmpTotalPowerList.keyAt(i), 0.0));
        }
    }

    public void clearTmpData() {
        mTmpFgTimes.clear();
        mTmpTotalPowerList.clear();
    }

    // combine foreground time and total use to the top apps list.
    public void combineFgDataToTopApps() {
        // mUsageList must already be set by updateTopAppsUsageList(). Uids with no recorded
        // sessions get 0, and clearing the main maps afterwards starts the next period from zero.
        for (MyBatterySipper sipper : mUsageList) {
            sipper.setForegroundTime(mFgTimes.get(sipper.getUid(), (long)0));
        }
        mFgTimes.clear();
        for (MyBatterySipper sipper : mUsageList) {
            sipper.setTotalPower(mTotalPowerList.get(sipper.getUid(), 0.0));
        }
        mTotalPowerList.clear();
    }

    public void dump(PrintWriter pw) {
        pw.println("mFgTimes:");
        for(int i = 0; i < mFgTimes.size(); i++) {
            pw.println("    Uid=" + mFgTimes.keyAt(i) + " time=" + mFgTimes.valueAt(i));
        }
        pw.println("mTmpFgTimes:");
        for(int i = 0; i < mTmpFgTimes.size(); i++) {
            pw.println("    Uid=" + mTmpFgTimes.keyAt(i) + " time=" + mTmpFgTimes.valueAt(i));
        }
        pw.println("mTotalPowerList:");
        for(int i = 0; i < mTotalPowerList.size(); i++) {
            pw.println("    Uid=" + mTotalPowerList.keyAt(i) + " totalPower=" + mTotalPowerList.valueAt(i));
        }
        pw.println("mTmpTotalPowerList:");
        for(int i = 0; i < mTmpTotalPowerList.size(); i++) {
            pw.println("    Uid=" + mTmpTotalPowerList.keyAt(i) + " totalPower=" + mTmpTotalPowerList.valueAt(i));
        }
        if (mUsageList != null) {
            int i = 0;
            pw.println("mUsageList:");
            for (MyBatterySipper sipper : mUsageList) {
                pw.println("  mUsageList "+ i + ":");
                pw.println(sipper.toString("    "));
                i ++;
            }
        }
    }

    public List<MyBatterySipper> getTmpTopAppsUsageList() {
        return BSHelper.getTopApps(mContext, mOrigUsageList);
    }

    public List<BatterySipper> getTopAppsOrigUsageList() {
        return mOrigUsageList;
    }

    public List<MyBatterySipper> getTopAppsUsageList() {
        return mUsageList;
    }

    /**
     * Takes a fresh baseline and discards all collected totals, both tmp and merged.
     */
    public void resetOrigUsageList() {
        mOrigUsageList = BSHelper.getBatteryUsageList(mContext);
        clearTmpData();
        mFgTimes.clear();
        mTotalPowerList.clear();
    }

    public void startNewData() {
        mStartTime = System.currentTimeMillis();
        mStartPower = BSHelper.getCurrentBatteryCap(mContext);
    }

    /**
     * Top apps are computed from the new list against the old snapshot before the snapshot is
     * replaced, so the order of these steps matters.
     */
    public void updateTopAppsUsageList() {
        List<BatterySipper> list = BSHelper.getBatteryUsageList(mContext);
        mUsageList = BSHelper.getTopApps(list, mOrigUsageList);
        mOrigUsageList = list;
    }
}
