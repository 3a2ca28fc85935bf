/*
 * Reads the system's battery usage stats and reports, for the one uid whose package matches
 * pkgSpecific, the usage time and consumed charge of power components 0 through 17.
 * doUploadBatteryStats returns the figures as a map of named entries, with charges formatted by
 * BatteryStats.formatCharge. refreshStats returns multi-line text that also carries the device's
 * discharged range and prints component charges as raw doubles. Both take a fresh snapshot through
 * getBatteryUsageStats, stop at the first matching consumer, and catch any exception, returning
 * whatever they collected up to that point.
 */
package com.miui.powerkeeper.batterylife;

import android.content.Context;
import android.os.BatteryConsumer;
import android.os.BatteryStats;
import android.os.BatteryStatsManager;
import android.os.BatteryUsageStats;
import android.os.BatteryUsageStatsQuery;
import android.os.UidBatteryConsumer;
import android.util.Log;
import android.util.Range;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryHistoryManager {
    private static final String TAG = "BatteryHistoryManager";

    /**
     * Obtained once in the constructor; every report queries through it.
     */
    private BatteryStatsManager mBatteryStatsManager;
    private Context mContext;
    /**
     * Only consumers whose resolved package equals this name, ignoring case, are reported.
     */
    private static final String pkgSpecific = "com.ss.android.ugc.aweme";

    /**
     * Package-private, so only classes in this package can create one.
     */
    BatteryHistoryManager(Context context) {
        mContext = context;
        mBatteryStatsManager = context.getSystemService(BatteryStatsManager.class);
    }

    /**
     * The query uses the builder's defaults, so each call asks the service for a new snapshot.
     */
    private BatteryUsageStats getBatteryUsageStats() {
        BatteryUsageStatsQuery.Builder builder = new BatteryUsageStatsQuery.Builder();
        try {
            BatteryUsageStatsQuery query = builder.build();
            return mBatteryStatsManager.getBatteryUsageStats(query);
        } catch (RuntimeException e) {
            Log.e(TAG, "getBatteryUsageStats", e);
            // If the service throws a RuntimeException, this returns an empty stats object built
            // with no custom component names. Callers then see zero total charge and no consumers
            // instead of an exception.
            return new BatteryUsageStats.Builder(new String[0]).build();
        }
    }

    public Map<String, Object> doUploadBatteryStats() {
        // A HashMap does not keep insertion order, so callers must look entries up by key.
        Map<String, Object> result = new HashMap<>();
        try {
            BatteryUsageStats stats = getBatteryUsageStats();
            // The device-wide total is recorded before the scan, so it appears even when no
            // consumer matches.
            double totalpower = stats.getConsumedPower();

            // The key includes the trailing colon, as does "UID:" below.
            result.put("Computed drain:", BatteryStats.formatCharge(totalpower));
            List<UidBatteryConsumer> consumers = stats.getUidBatteryConsumers();
            // Sorting by total charge, highest first, means that if several uids resolve to the
            // matching package, the break at the end keeps the heaviest. For example, with charges
            // of 40 and 15 for two such uids, the 40 one is reported.
            consumers.sort(Comparator.<UidBatteryConsumer>comparingDouble(BatteryConsumer::getConsumedPower).reversed());
            for (UidBatteryConsumer consumer : consumers) {
                final int uid = consumer.getUid();
                // Every uid is resolved until a match is found, which makes the cost grow with the
                // number of consumers ahead of the match.
                String bundle = BLUtils.getPackageForUid(mContext, uid);
                if (bundle.equalsIgnoreCase(pkgSpecific)) {
                    result.put("UID:", uid);
                    // This formatted total ends with a newline, unlike every other charge value in
                    // the map.
                    result.put("totalPower", BatteryStats.formatCharge(consumer.getConsumedPower()) + "\n");

                    //screen
                    long screentime = consumer.getUsageDurationMillis(0);
                    // Each block passes the same component index to both getUsageDurationMillis
                    // and getConsumedPower, and stores the pair as "<name>Time" and
                    // "<name>ConsumedPower".
                    double screenpower = consumer.getConsumedPower(0);
                    // Times are stored as Long milliseconds, charges as formatted Strings and the
                    // uid as an Integer, so readers must cast per key.
                    result.put("screenTime", screentime);
                    result.put("screenConsumedPower", BatteryStats.formatCharge(screenpower));

                    //cpu
                    long cputime = consumer.getUsageDurationMillis(1);
                    double cpupower = consumer.getConsumedPower(1);
                    result.put("cpuTime", cputime);
                    result.put("cpuConsumedPower", BatteryStats.formatCharge(cpupower));

                    //bt
                    long btTime = consumer.getUsageDurationMillis(2);
                    double btpower = consumer.getConsumedPower(2);
                    result.put("btTime", btTime);
                    result.put("btConsumedPower", BatteryStats.formatCharge(btpower));

                    //camera
                    long cameraTime = consumer.getUsageDurationMillis(3);
                    double cameraPower = consumer.getConsumedPower(3);
                    result.put("cameraTime", cameraTime);
                    result.put("cameraConsumedPower", BatteryStats.formatCharge(cameraPower));

                    //audio
                    long audioTime = consumer.getUsageDurationMillis(4);
                    double audioPower = consumer.getConsumedPower(4);
                    result.put("audioTime", audioTime);
                    result.put("audioConsumedPower", BatteryStats.formatCharge(audioPower));

                    //video
                    long videoTime = consumer.getUsageDurationMillis(5);
                    double videoPower = consumer.getConsumedPower(5);
                    result.put("videoTime", videoTime);
                    result.put("videoConsumedPower", BatteryStats.formatCharge(videoPower));

                    //flashlight
                    long flashTime = consumer.getUsageDurationMillis(6);
                    double flashPower = consumer.getConsumedPower(6);
                    result.put("flashlightTime", flashTime);
                    result.put("flashlightConsumedPower", BatteryStats.formatCharge(flashPower));

                    //systemService
                    long systemServiceTime = consumer.getUsageDurationMillis(7);
                    double systemServicePower = consumer.getConsumedPower(7);
                    result.put("systemServiceTime", systemServiceTime);
                    result.put("systemServiceConsumedPower", BatteryStats.formatCharge(systemServicePower));

                    //mobileRadio
                    long mobileRadioTime = consumer.getUsageDurationMillis(8);
                    double mobileRadioPower = consumer.getConsumedPower(8);
                    result.put("mobileRadioTime", mobileRadioTime);
                    result.put("mobileRadioConsumedPower", BatteryStats.formatCharge(mobileRadioPower));

                    //sensors
                    long sensorsTime = consumer.getUsageDurationMillis(9);
                    double sensorsPower = consumer.getConsumedPower(9);
                    result.put("sensorsTime", sensorsTime);
                    result.put("sensorsConsumedPower", BatteryStats.formatCharge(sensorsPower));

                    //gnss
                    long gnssTime = consumer.getUsageDurationMillis(10);
                    double gnssPower = consumer.getConsumedPower(10);
                    result.put("gnssTime", gnssTime);
                    result.put("gnssConsumedPower", BatteryStats.formatCharge(gnssPower));

                    //wifiTime
                    long wifiTime = consumer.getUsageDurationMillis(11);
                    double wifiPower = consumer.getConsumedPower(11);
                    result.put("wifiTime", wifiTime);
                    result.put("wifiConsumedPower", BatteryStats.formatCharge(wifiPower));

                    //wakeLock
                    long wakeLockTime = consumer.getUsageDurationMillis(12);
                    // The map keys use lower-case "wakelock", while the local variable uses
                    // "wakeLock".
                    double wakelockPower = consumer.getConsumedPower(12);
                    result.put("wakelockTime", wakeLockTime);
                    result.put("wakelockConsumedPower", BatteryStats.formatCharge(wakelockPower));

                    //memory
                    long memoryTime = consumer.getUsageDurationMillis(13);
                    double memoryPower = consumer.getConsumedPower(13);
                    result.put("memoryTime", memoryTime);
                    result.put("memoryConsumedPower", BatteryStats.formatCharge(memoryPower));

                    //phone
                    long phoneTime = consumer.getUsageDurationMillis(14);
                    double phonePower = consumer.getConsumedPower(14);
                    result.put("phoneTime", phoneTime);
                    result.put("phoneConsumedPower", BatteryStats.formatCharge(phonePower));

                    //ambientDisplay
                    long ambientDisplayTime = consumer.getUsageDurationMillis(15);
                    double ambientDisplayPower = consumer.getConsumedPower(15);
                    result.put("ambientDisplayTime", ambientDisplayTime);
                    result.put("ambientDisplayConsumedPower", BatteryStats.formatCharge(ambientDisplayPower));

                    //idle
                    long idleTime = consumer.getUsageDurationMillis(16);
                    double idlePower = consumer.getConsumedPower(16);
                    result.put("idleTime", idleTime);
                    result.put("idleConsumedPower", BatteryStats.formatCharge(idlePower));

                    //reattributed
                    long reattributedTime = consumer.getUsageDurationMillis(17);
                    // Index 17 is the last one read, so the map holds eighteen time and charge
                    // pairs in total.
                    double reattributedPower = consumer.getConsumedPower(17);
                    result.put("reattributedTime", reattributedTime);
                    result.put("reattributedConsumedPower", BatteryStats.formatCharge(reattributedPower));
                    // The break ends the scan after the first match, so later consumers are never
                    // resolved.
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including one while resolving a package, is only printed. The map keeps
            // the entries put so far: for example, only "Computed drain:" if the failure happens
            // before a match.
            e.printStackTrace();
        }
        // With no matching consumer, the map holds just the "Computed drain:" entry.
        return result;
    }

    /**
     * Builds the same report as doUploadBatteryStats but as text for display.
     */
    public String refreshStats() {
        StringBuilder sb = new StringBuilder();
        try {
            BatteryUsageStats stats = getBatteryUsageStats();
            double totalpower = stats.getConsumedPower();

            sb.append("Computed drain:" + BatteryStats.formatCharge(totalpower));
            // The "actual drain" part always shows the lower bound and shows the upper bound only
            // when it differs. For example, bounds of 120 and 135 appear as both values joined by
            // "-", while 120 and 120 appear as one value.
            Range<Double> range = stats.getDischargedPowerRange();
            sb.append(", actual drain: ");
            sb.append(BatteryStats.formatCharge(range.getLower()));
            // These are Double objects, so equals compares their values, not their references.
            if (!range.getLower().equals(range.getUpper())) {
                sb.append("-" + BatteryStats.formatCharge(range.getUpper()));
            }
            sb.append("\n");
            // Unlike doUploadBatteryStats, the list is not sorted, so the first matching consumer
            // in the service's order is reported.
            List<UidBatteryConsumer> consumers = stats.getUidBatteryConsumers();
            for (UidBatteryConsumer consumer : consumers) {
                final int uid = consumer.getUid();
                String bundle = BLUtils.getPackageForUid(mContext, uid);
                if (bundle.equalsIgnoreCase(pkgSpecific)) {
                    sb.append("UID:" + uid);
                    // Only this total is passed through formatCharge; the component lines below
                    // append getConsumedPower as a raw double.
                    sb.append(", " + BatteryStats.formatCharge(consumer.getConsumedPower()) + "\n");

                    //screen
                    sb.append("    screenTime:" + consumer.getUsageDurationMillis(0)
                        + ", screenConsumedPower:" + consumer.getConsumedPower(0) + "\n");

                    //cpu
                    sb.append("    cpuTime:" + consumer.getUsageDurationMillis(1)
                        + ", cpuConsumedPower:" + consumer.getConsumedPower(1) + "\n");

                    //bt
                    sb.append("    btTime:" + consumer.getUsageDurationMillis(2)
                        + ", btConsumedPower:" + consumer.getConsumedPower(2) + "\n");

                    //camera
                    sb.append("    cameraTime:" + consumer.getUsageDurationMillis(3)
                        + ", cameraConsumedPower:" + consumer.getConsumedPower(3) + "\n");

                    //audio
                    sb.append("    audioTime:" + consumer.getUsageDurationMillis(4)
                        + ", audioConsumedPower:" + consumer.getConsumedPower(4) + "\n");

                    //video
                    sb.append("    videoTime:" + consumer.getUsageDurationMillis(5)
                        + ", videoConsumedPower:" + consumer.getConsumedPower(5) + "\n");

                    //flashlight
                    sb.append("    flashlightTime:" + consumer.getUsageDurationMillis(6)
                        + ", flashlightConsumedPower:" + consumer.getConsumedPower(6) + "\n");

                    //systemService
                    sb.append("    systemServiceTime:" + consumer.getUsageDurationMillis(7)
                        + ", systemServiceConsumedPower:" + consumer.getConsumedPower(7) + "\n");

                    //mobileRadio
                    sb.append("    mobileRadioTime:" + consumer.getUsageDurationMillis(8)
                        + ", mobileRadioConsumedPower:" + consumer.getConsumedPower(8) + "\n");

                    //sensors
                    sb.append("    sensorsTime:" + consumer.getUsageDurationMillis(9)
                        + ", sensorsConsumedPower:" + consumer.getConsumedPower(9) + "\n");

                    //gnss
                    sb.append("    gnssTime:" + consumer.getUsageDurationMillis(10)
                        + ", gnssConsumedPower:" + consumer.getConsumedPower(10) + "\n");

                    //wifiTime
                    sb.append("    wifiTime:" + consumer.getUsageDurationMillis(11)
                        + ", wifiConsumedPower:" + consumer.getConsumedPower(11) + "\n");

                    //wakeLock
                    sb.append("    wakelockTime:" + consumer.getUsageDurationMillis(12)
                        + ", wakelockConsumedPower:" + consumer.getConsumedPower(12) + "\n");

                    //memory
                    sb.append("    memoryTime:" + consumer.getUsageDurationMillis(13)
                        + ", memoryConsumedPower:" + consumer.getConsumedPower(13) + "\n");

                    //phone
                    sb.append("    phoneTime:" + consumer.getUsageDurationMillis(14)
                        + ", phoneConsumedPower:" + consumer.getConsumedPower(14) + "\n");

                    //ambientDisplay
                    sb.append("    ambientDisplayTime:" + consumer.getUsageDurationMillis(15)
                        + ", ambientDisplayConsumedPower:" + consumer.getConsumedPower(15) + "\n");

                    //idle
                    sb.append("    idleTime:" + consumer.getUsageDurationMillis(16)
                        + ", idleConsumedPower:" + consumer.getConsumedPower(16) + "\n");

                    //reattributed
                    sb.append("    reattributedTime:" + consumer.getUsageDurationMillis(17)
                        + ", reattributedConsumedPower:" + consumer.getConsumedPower(17) + "\n");
                    // The scan stops after the first match, as in doUploadBatteryStats.
                    break;
                }
            }
        } catch (Exception e) {
            // On failure the partial text built so far is still returned, for example only the
            // drain line.
            e.printStackTrace();
        }

        // The result is one drain line and, when a consumer matched, a UID line followed by
        // eighteen indented component lines.
        return sb.toString();
    }
}
