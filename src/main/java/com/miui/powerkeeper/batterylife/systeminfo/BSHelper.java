/*
 * Static helpers that read battery state from BatteryManager, from sysfs power_supply nodes and
 * from the app's BatteryStatsHelper wrapper. They also rank apps by power drawn between two
 * BatterySipper snapshots. sBatteryCapacityBit is computed once at class load from charge_full and
 * is the divisor that brings charge_counter and charge_full readings to the same scale. getTopApps
 * and getUsageList both consider only APP sippers with a uid of at least FIRST_APPLICATION_UID,
 * and report each uid's new total minus its previous total.
 */
package com.miui.powerkeeper.batterylife.systeminfo;

import android.content.Context;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.os.BatterySipper;
import com.miui.powerkeeper.batterylife.BLUtils;
import com.miui.powerkeeper.batterylife.data.MyBatterySipper;
import com.miui.powerkeeper.powerchecker.BatteryStatsHelper;
import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BSHelper {
    private static final String TAG = "BL-BSHelper";
    /**
     * A power of ten set once by the static block; getShiftBit starts at 1, so the value is never
     * zero.
     */
    private static int sBatteryCapacityBit;
    /**
     * The maximum length of the list getTopApps returns.
     */
    private static final int TOP_APPS_TOTAL = 10;

    static {
        sBatteryCapacityBit = getShiftBit();
    }

    private BSHelper() {
    }

    /**
     * Stops at the first sipper at or below 0.01 mAh, so on a descending list only the leading
     * consumers are logged.
     */
    private static String batterySipperListToString(List<BatterySipper> batterySippers) {
        final StringBuilder sb = new StringBuilder();
        if (batterySippers == null) {
            return "";
        }
        for (BatterySipper batterySipper : batterySippers) {
            if (Double.compare(batterySipper.totalPowerMah, 0.01) > 0) {
                sb.append("\tUid=" + batterySipper.getUid() + ",\t Power=" + batterySipper.totalPowerMah);
                sb.append("\n");
            } else {
                break;
            }
        }
        return sb.toString();
    }

    public static List<BatterySipper> getBatteryUsageList(Context context) {
        return BatteryStatsHelper.getBatteryStatsHelper(context).getUsageList();
    }

    /**
     * The same, for the application's context.
     */
    public static double getCurrentBatteryCap() {
        return getCurrentBatteryCap(Utils.APP_CONTEXT);
    }

    /**
     * The battery level in percent, 0 when the battery service is missing.
     */
    public static int getCurrentBatteryCapLevel() {
        BatteryManager batteryManager = (BatteryManager) Utils.APP_CONTEXT.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager == null ? 0 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * When the charge counter gives less than 0.1 (in practice 0, since it is a whole number),
     * estimates the remaining capacity as the power profile capacity minus the midpoint of the min
     * and max drained power, e.g. 4000 - (900 + 1100) / 2 = 3000.
     */
    public static double getCurrentBatteryCap(Context context) {
        double batteryCapacity = getCurrentBatteryCapacity(context);
        if (batteryCapacity < 1 / 10.0) {
            BatteryStatsHelper helper = BatteryStatsHelper.getBatteryStatsHelper(context);
            com.android.internal.os.BatteryStatsHelper systemHelper = helper.mSystemBatteryStatsHelper;
            double defaultCapacity = systemHelper.getPowerProfile().getBatteryCapacity();
            double nowCapacity = (systemHelper.getMinDrainedPower() + systemHelper.getMaxDrainedPower()) / 2.0;
            batteryCapacity = defaultCapacity - nowCapacity;
        }
        return batteryCapacity;
    }

    /**
     * getIntProperty reports an unsupported property as 0 or Integer.MIN_VALUE depending on the
     * target SDK, so both values trigger the sysfs fallback.
     */
    private static double getCurrentBatteryCapacity(Context context) {
        int value = 0;

        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager != null) {
            value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        }

        if (value == Integer.MIN_VALUE || value == 0) {
            String prop = BLUtils.readSysNodeInfo("/sys/class/power_supply/battery/charge_counter");
            // An empty or missing sysfs node makes the reading 0, which sends getCurrentBatteryCap
            // to its fallback.
            if (TextUtils.isEmpty(prop)) {
                return 0;
            }
            try {
                value = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Integer division by the shared shift, e.g. 3000000 / 1000 = 3000, so the result is
        // always a whole number.
        return value / sBatteryCapacityBit;
    }

    public static long getDozeTimeSec(Context context) {
        // Returns 0 when FLAG_NEXT is not supported.
        if (!BLUtils.isFlagSupport(BLUtils.FLAG_NEXT)) {
            return 0;
        }

        // Converts elapsedRealtime from milliseconds to microseconds; the light and deep idle
        // totals are summed in that unit, and dividing by 1000000 turns them into seconds.
        long realStateTime = SystemClock.elapsedRealtime() * 1000;
        int userId = context.getUserId();
        BatteryStats stats = BatteryStatsHelper.getBatteryStats(context);
        return (stats.getDeviceIdleModeTime(BatteryStats.DEVICE_IDLE_MODE_LIGHT, realStateTime, userId) +
                stats.getDeviceIdleModeTime(BatteryStats.DEVICE_IDLE_MODE_DEEP, realStateTime, userId))
                / 1000000;
    }

    private static int getShiftBit() {
        // Power of ten that scales charge_full down to at most 10000
        int shift = 1;
        int cap = 0;

        String prop = BLUtils.readSysNodeInfo("/sys/class/power_supply/battery/charge_full");
        // A missing or unparsable node leaves cap at 0, so the loop does not run and the shift
        // stays 1.
        if (!TextUtils.isEmpty(prop)) {
            try {
                cap = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Example: a charge_full of 5000000 is divided by ten three times to reach 5000, giving a
        // shift of 1000.
        while (cap > 10000) {
            shift *= 10;
            cap /= 10;
        }

        return shift;
    }

    public static List<MyBatterySipper> getTopApps(Context context, List<BatterySipper> lastsipper) {
        final List<BatterySipper> newSipper = getBatteryUsageList(context);
        return getTopApps(newSipper, lastsipper);
    }

    public static List<MyBatterySipper> getTopApps(List<BatterySipper> newSipper, List<BatterySipper> lastsipper) {
        List<MyBatterySipper> mySipperList = new ArrayList<>();
        Log.d(TAG, "lastsipper =\n " + batterySipperListToString(lastsipper));
        Log.d(TAG, "newSipper =\n " + batterySipperListToString(newSipper));

        // The smallest delta in the list after each insertion; it is 0 until the first insertion.
        double min = 0;
        // With no earlier snapshot, totals stand in for deltas. Apps are taken in input order, the
        // list is sorted after each add, and it returns at the tenth app without logging. Zero
        // totals are included here.
        if (lastsipper == null) {
            for (int i = 0; i < newSipper.size(); i++) {
                if (newSipper.get(i).drainType == BatterySipper.DrainType.APP &&
                        newSipper.get(i).getUid() >= Process.FIRST_APPLICATION_UID) {
                    MyBatterySipper tempSip = new MyBatterySipper();
                    tempSip.setUid(newSipper.get(i).getUid());
                    tempSip.setDeltaPowerMah(newSipper.get(i).totalPowerMah);
                    mySipperList.add(tempSip);
                    Collections.sort(mySipperList);
                    if (mySipperList.size() == TOP_APPS_TOTAL) {
                        return mySipperList;
                    }
                }
            }
            return mySipperList;
        } else {
            for (BatterySipper newSip : newSipper) {
                if (newSip.drainType != BatterySipper.DrainType.APP ||
                        newSip.getUid() < Process.FIRST_APPLICATION_UID) {
                    continue;
                }

                // Assumes newSipper is sorted by totalPowerMah descending. A delta never exceeds
                // its total while the previous total is non-negative, so once the list is full no
                // later app can beat min.
                if (mySipperList.size() >= TOP_APPS_TOTAL && newSip.totalPowerMah < min) {
                    break;
                }
                boolean find = false;

                // Matches on uid by linear search and uses the first hit.
                for (BatterySipper lastSip : lastsipper) {
                    if (newSip.getUid() == lastSip.getUid()) {
                        double deltapower = newSip.totalPowerMah - lastSip.totalPowerMah;
                        // A non-positive delta is skipped but still marks the uid as found, so its
                        // full total is not added below.
                        if (Double.compare(deltapower, 0.0) > 0) {
                            // Admits the app while the list has room, or when it beats the current
                            // last entry. The list is then re-sorted, trimmed back to ten, and min
                            // is refreshed. Example: a full list whose last entry is 1.2, plus a
                            // delta of 2.0, drops the old last entry and sets min to the new last
                            // entry.
                            if (mySipperList.size() < TOP_APPS_TOTAL ||
                                    deltapower > mySipperList.get(mySipperList.size() - 1).getDeltaPowerMah()) {
                                MyBatterySipper sip = new MyBatterySipper();
                                sip.setUid(newSip.getUid());
                                sip.setDeltaPowerMah(deltapower);
                                mySipperList.add(sip);
                                Collections.sort(mySipperList);
                                while (mySipperList.size() > TOP_APPS_TOTAL) {
                                    mySipperList.remove(mySipperList.size() - 1);
                                }
                                min = mySipperList.get(mySipperList.size() - 1).getDeltaPowerMah();
                            }

                        }
                        find = true;
                        break;
                    }
                }
                // A uid missing from the earlier snapshot counts its whole total as the delta. It
                // is admitted while the list has room and its total is positive, or whenever that
                // total exceeds min.
                if (!find) {
                    if ((mySipperList.size() < TOP_APPS_TOTAL && newSip.totalPowerMah > 0)
                            || newSip.totalPowerMah > min) {
                        MyBatterySipper sip = new MyBatterySipper();
                        sip.setUid(newSip.getUid());
                        sip.setDeltaPowerMah(newSip.totalPowerMah);
                        mySipperList.add(sip);
                        Collections.sort(mySipperList);
                        while (mySipperList.size() > TOP_APPS_TOTAL) {
                            mySipperList.remove(mySipperList.size() - 1);
                        }
                        min = mySipperList.get(mySipperList.size() - 1).getDeltaPowerMah();
                    }
                }
            }
        }

        // Only the branch that has an earlier snapshot reaches this log line.
        Log.d(TAG, "result=\n" + mySipperListToString(mySipperList));
        return mySipperList;
    }

    /**
     * charge_full is divided by the same shift as charge_counter, e.g. 5000000 / 1000 = 5000. An
     * empty or unparsable node falls back to the power profile capacity.
     */
    public static double getTotalBatteryCapacity(Context context) {
        String prop = BLUtils.readSysNodeInfo("/sys/class/power_supply/battery/charge_full");
        if (!TextUtils.isEmpty(prop)) {
            try {
                int value = Integer.parseInt(prop);
                return value / sBatteryCapacityBit;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        BatteryStatsHelper helper = BatteryStatsHelper.getBatteryStatsHelper(context);
        com.android.internal.os.BatteryStatsHelper systemHelper = helper.mSystemBatteryStatsHelper;
        return systemHelper.getPowerProfile().getBatteryCapacity();
    }

    /**
     * Takes the earlier snapshot first, the reverse of getTopApps. Reports every qualifying app in
     * newSipper order, without ranking or a size limit, and deltas may be zero or negative. A null
     * newSipper gives an empty list; a null lastsipper makes each total the delta.
     */
    public static List<MyBatterySipper> getUsageList(List<BatterySipper> lastsipper, List<BatterySipper> newSipper) {
        List<MyBatterySipper> sippers = new ArrayList<>();
        if (newSipper == null) {
            return sippers;
        }
        if (lastsipper == null) {
            for (BatterySipper sip : newSipper) {
                if (sip.drainType == BatterySipper.DrainType.APP &&
                        sip.getUid() >= Process.FIRST_APPLICATION_UID) {
                    MyBatterySipper tempSip = new MyBatterySipper();
                    tempSip.setUid(sip.getUid());
                    tempSip.setDeltaPowerMah(sip.totalPowerMah);
                    sippers.add(tempSip);
                }
            }
            return sippers;
        } else {
            for (BatterySipper newSip : newSipper) {
                if (newSip.drainType != BatterySipper.DrainType.APP ||
                        newSip.getUid() < Process.FIRST_APPLICATION_UID) {
                    continue;
                }

                boolean find = false;
                for (BatterySipper lastSip : lastsipper) {
                    if (newSip.getUid() == lastSip.getUid()) {
                        MyBatterySipper sip = new MyBatterySipper();
                        sip.setUid(newSip.getUid());
                        sip.setDeltaPowerMah(newSip.totalPowerMah - lastSip.totalPowerMah);
                        sippers.add(sip);
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    MyBatterySipper sip = new MyBatterySipper();
                    sip.setUid(newSip.getUid());
                    sip.setDeltaPowerMah(newSip.totalPowerMah);
                    sippers.add(sip);
                }
            }
        }
        return sippers;
    }

    private static String mySipperListToString(List<MyBatterySipper> mySippers) {
        final StringBuilder sb = new StringBuilder();
        if (mySippers == null) {
            return "";
        }
        for (MyBatterySipper batterySipper : mySippers) {
            sb.append("\tUid=" + batterySipper.getUid() + ",\t Power=" + batterySipper.getDeltaPowerMah());
            sb.append("\n");
        }
        return sb.toString();
    }

}
