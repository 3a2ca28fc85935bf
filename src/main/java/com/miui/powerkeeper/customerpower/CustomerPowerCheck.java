/*
 * Judges whether battery drain is abnormal and reports a verdict, either to a dump PrintWriter or
 * to an autotest file. The constructor obtains a BatteryStatsImpl and fixes a reference time.
 * initBatteryInfo then loads screen times, discharge levels, signal, brightness, kernel timers and
 * per-app status into fields, which every checked* predicate and checkPowerConsume read, so it
 * must run before them. checkPowerConsume turns the predicates into typed result beans (1, 2, 5,
 * 6, 11, 12 or 100). outputFinalResult prints results read back from
 * CustomerPowerCheckerDatabaseCrud, or a FAIL verdict when no stats object was obtained.
 */
package com.miui.powerkeeper.customerpower;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.android.internal.os.BatteryStatsImpl;
import com.miui.powerkeeper.powerchecker.BatteryStatsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import miui.os.Build;

public class CustomerPowerCheck {
    /**
     * Passed as the selector argument to every CustomerPowerHelper time query, so all figures in
     * one run come from the same selection.
     */
    private static final int WHICH = 0;
    private static final String TAG = "CP_" + CustomerPowerCheck.class.getSimpleName();
    /**
     * Filled by initBatteryInfo. The checks compare it and the other durations against multiples
     * of 3600 * 1000, an hour if the helpers report milliseconds.
     */
    private long mWhichBatteryRealTime;
    private long mScreenOnTime;
    private long mScreenOffTime;
    /**
     * Battery levels lost with the screen on and off. They are divided by the matching screen time
     * to give a per-hour drain figure.
     */
    private long mScreenOnDischargeLevel;
    private long mScreenOffDischargeLevel;
    private float mBadSignalTime;
    private float mHighBrightnessTime;
    /**
     * Elapsed realtime in microseconds (milliseconds times 1000), taken once at construction.
     * Every helper query uses it, so a reused instance keeps measuring up to that instant.
     */
    private long mRawRealtime;
    private Context mContext;
    private ArrayList<CustomerPowerUtil.TimerEntry> mKernelWakelocks = new ArrayList<CustomerPowerUtil.TimerEntry>();
    private ArrayList<CustomerPowerUtil.TimerEntry> mKernelWakeups = new ArrayList<CustomerPowerUtil.TimerEntry>();
    private ArrayList<CPAppStatusRecord> mAppStatusRecords = new ArrayList<>();
    /**
     * Replaced on each checkedApp*Abnormal call. checkPowerConsume reads it right after such a
     * call to gather names, so that call has to come first.
     */
    private ArrayList<CPAppAbnormalRecord> listAppAbnormalRecords = new ArrayList<>();
    /**
     * Null when BatteryStatsHelper could not supply stats; outputFinalResult then takes the FAIL
     * path.
     */
    public BatteryStatsImpl mBatteryStatsImpl;

    public CustomerPowerCheck(Context context) {
        this.mContext = context;
        mBatteryStatsImpl = BatteryStatsHelper.getBatteryStats(mContext);

        long realtime = SystemClock.elapsedRealtime();
        // Only the time is captured here; no stats are read until initBatteryInfo runs.
        mRawRealtime = realtime * 1000;
    }

    /**
     * Rebuilds the abnormal list through getAppAbnormalRecords and answers true if any entry has
     * type 11 (background cpu). With no app records the list is empty and the answer is false.
     */
    private boolean checkedAppCpuAbnormal() {
        listAppAbnormalRecords = getAppAbnormalRecords();
        int size = listAppAbnormalRecords.size();

        if (size > 0) {
            for (int j = 0; j < size; j++) {
                if (listAppAbnormalRecords.get(j).getAppType() == 11) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as the cpu check but looks for type 12 (partial wakelock); it also replaces
     * listAppAbnormalRecords as a side effect.
     */
    private boolean checkedAppWakelockAbnormal() {
        listAppAbnormalRecords = getAppAbnormalRecords();
        int size = listAppAbnormalRecords.size();

        if (size > 0) {
            for (int j = 0; j < size; j++) {
                if (listAppAbnormalRecords.get(j).getAppType() == 12) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkedBadSignal() {
        // Needs more than two hours of battery time. Example: 3 h on battery with 2 h of bad
        // signal gives 66 percent, over 50, so the check is true; 10 h with 2.5 h is only 25
        // percent but passes the 7200 * 1000 absolute limit.
        if (mWhichBatteryRealTime > 3600 * 1000L * 2){
            float badSignalTimePercent = mBadSignalTime * 100 / mWhichBatteryRealTime;
            if (badSignalTimePercent > 50 || mBadSignalTime > 7200 * 1000) {
                return true;
            }
        }
        return false;
    }

    private boolean checkedHighBrightness() {
        // The percentage is float division over screen-on time, so a zero screen-on time yields
        // Infinity or NaN instead of throwing. NaN fails the "> 50" test, leaving only the
        // absolute one-hour test.
        float highBrightnessPercent = mHighBrightnessTime * 100 / mScreenOnTime;
        if (mWhichBatteryRealTime > 3600 * 1000L) {
            // Example: 2 h of screen-on with 1.5 h at high brightness is 75 percent and returns
            // true.
            if (highBrightnessPercent > 50 || mHighBrightnessTime > 3600 * 1000) {
                return true;
            }
        }
        return false;
    }

    private boolean checkedKernelWakelocks() {
        String name = null;
        long time = 0;
        int count = 0;
        int size = 0;
        // The top-ten cut below relies on the order this call leaves the list in.
        CustomerPowerUtil.sortTimerEntry(mKernelWakelocks);
        size = mKernelWakelocks.size();

        if (size > 0) {
            // only the ten longest wakelocks are inspected
            for (int j = 0; j < size; j++) {
                if (j < 10) {
                    CustomerPowerUtil.TimerEntry timerEntry = mKernelWakelocks.get(j);
                    name = timerEntry.mName;
                    time = timerEntry.mTime;
                    count = timerEntry.mCount;
                    // These three PowerManagerService wakelocks are skipped and never count as
                    // abnormal.
                    if (!("PowerManagerService.WakeLocks".equals(name) || "PowerManagerService.Display".equals(name) || "PowerManagerService.Broadcasts".equals(name))) {
                        // Both the percentage and the absolute test need more than an hour of
                        // screen-off time; a zero time entry is skipped.
                        if (time > 0 && mScreenOffTime > 3600 * 1000) {
                            // Long integer percent of screen-off time. Example: 2 h held over 3 h
                            // screen-off gives 66 and returns true; the first qualifying entry
                            // ends the scan.
                            long timePercent = time * 100 / mScreenOffTime;
                            if ((timePercent > 50 || time > 3600 * 1000) ) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean checkedKernelWakeups() {
        String name = null;
        long time = 0;
        int count = 0;
        int size = 0;
        CustomerPowerUtil.sortTimerEntry(mKernelWakeups);
        size = mKernelWakeups.size();
        if (size > 0) {
            for (int j = 0; j < size; j++) {
                if (j < 10) {
                    CustomerPowerUtil.TimerEntry timerEntry = mKernelWakeups.get(j);
                    name = timerEntry.mName;
                    time = timerEntry.mTime;
                    count = timerEntry.mCount;
                    // Same guards as the kernel wakelock check, but no names are excluded.
                    if (time > 0 && mScreenOffTime > 3600 * 1000) {
                        long timePercent = time * 100 / mScreenOffTime;
                        // Wakeups per screen-off hour, with the int count widened to long by 3600L
                        // before multiplying. Example: 1200 wakeups over 2 h gives 600, over 500,
                        // so true even if the time tests fail.
                        long countHz = count * 3600L * 1000 / mScreenOffTime;
                        if (timePercent > 50 || time > 3600 * 1000 || countHz > 500) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean checkedScreenOffFast() {
        if (mScreenOffTime > 3600 * 1000L) {
            // The long division truncates before the float cast, so the compared rate is a whole
            // number. Example: 3 levels over 1.5 h gives 2, above 1.7; 1 level over 1 h gives 1
            // and the check is false.
            float screenOffDrain = (float) ((mScreenOffDischargeLevel * 3600 * 1000L) / mScreenOffTime);
            if (screenOffDrain > 1.7f) {
                return true;
            }
        }
        return false;
    }

    private boolean checkedScreenOnFast() {
        if (mScreenOnTime > 3600 * 1000L) {
            // Example: 16 levels lost in 1 h of screen-on gives 16, above 15, so true; 15 gives
            // false.
            float screenOnDrain = (float) ((mScreenOnDischargeLevel * 3600 * 1000L) / mScreenOnTime);
            if (screenOnDrain > 15.0f) {
                return true;
            }
        }
        return false;
    }

    // testType 0 is the customer test, 1 the factory test
    private void outputResultFail(PrintWriter pw, int testType) {
        // Reports FAIL either way. With no writer it goes to the autotest file; with a writer it
        // prints two-space indented dump lines.
        String name = null;
        String pathTemp = null;
        if (pw == null) {
            Log.d(TAG, "customer power info outputResultNone pw is null");
            boolean debug = CustomerPowerUtil.isMaintenanceModeEnable();
            File file = null;
            PrintWriter output = null;
            FileOutputStream out;
            try {
                // A null path leaves file null, so the exists call throws. The catch below logs it
                // and nothing is written.
                pathTemp = targetFilePath(debug);
                if (pathTemp != null) {
                    file = new File(pathTemp);
                }

                if (!file.exists()) {
                    file.createNewFile();
                }

                if (debug) {
                    // The false owner-only flag makes the maintenance-mode file readable and
                    // writable by all users.
                    file.setWritable(true, false);
                    file.setReadable(true, false);
                }

                // FileOutputStream opened this way truncates any earlier contents, so the file
                // holds only this run's header and verdict.
                out = new FileOutputStream(file);
                output = new PrintWriter(out);

                // Any testType other than 0 or 1 writes neither header nor verdict, leaving the
                // file empty.
                if (testType == 0) {
                    output.println("TEST_CUSTOMER_POWER");
                    name = "TEST_CUSTOMER_POWER" + ":" + "FAIL";
                    output.println(name);
                } else if (testType == 1) {
                    output.println("TEST_FACTORY_CUSTOMER_POWER");
                    name = "TEST_FACTORY_CUSTOMER_POWER" + ":" + "FAIL";
                    output.println(name);
                }
                output.close();
            } catch (Exception e) {
                Log.d(TAG, "customer power info outputResultNone sdcard or data/local/maintenance_mode dir is not exists");
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        } else {
            // Dump output mirrors the file lines with a two-space indent and touches no file.
            if (testType == 0) {
                pw.println("  " + "TEST_CUSTOMER_POWER");
                name = "  " + "TEST_CUSTOMER_POWER" + ":" + "FAIL";
                pw.println(name);
            } else if (testType == 1) {
                pw.println("  " + "TEST_FACTORY_CUSTOMER_POWER");
                name = "  " + "TEST_FACTORY_CUSTOMER_POWER" + ":" + "FAIL";
                pw.println(name);
            }
            Log.d(TAG, "customer power info outputResultNone dump info");
        }
    }


    /**
     * Turns stored results into a report. The file branch reads this testType's rows and prints
     * each abnormal type once. The dump branch reads the rows of the current week and prints every
     * row. Each ends with PASS if any abnormal type was seen, or NONE if only "none" rows were
     * seen or no rows exist.
     */
    private void outputResultPassAndNone(PrintWriter pw, int testType) {
        // Feeds only the file branch below.
        ArrayList<CustomerPowerResultBean> listResultDatabase = CustomerPowerCheckerDatabaseCrud.getInstance(mContext).query("CustomerPowerRecordTable", testType);
        int sizeDatabase = listResultDatabase.size();

        // Feeds only the dump branch. It is keyed on the current wall-clock time and ignores
        // testType.
        ArrayList<CustomerPowerResultBean> listResultWeekTime = CustomerPowerCheckerDatabaseCrud.getInstance(mContext).queryAllByWeek("CustomerPowerRecordTable", System.currentTimeMillis());
        int sizeWeekTime = listResultWeekTime.size();

        boolean checkedServiceFlag = false;
        boolean checkedApkUsbFlag = false;
        boolean checkedCameraFlag = false;
        boolean checkedUnknownFlag = false;
        boolean checkedAppWakelockFlag = false;
        boolean checkedAppCpuFlag = false;
        boolean checkedNoneFlag = false;

        String pathTemp = null;
        String nameTemp = null;
        if (pw == null) {
            boolean debug = CustomerPowerUtil.isMaintenanceModeEnable();
            File file = null;
            PrintWriter output = null;
            FileOutputStream out;
            try {
                pathTemp = targetFilePath(debug);
                if (pathTemp != null) {
                    file = new File(pathTemp);
                }

                if (!file.exists()) {
                    file.createNewFile();
                }

                if (debug) {
                    file.setWritable(true, false);
                    file.setReadable(true, false);
                }

                out = new FileOutputStream(file);
                output = new PrintWriter(out);

                if (testType == 0) {
                    nameTemp = "TEST_CUSTOMER_POWER";
                    output.println(nameTemp);
                } else if (testType == 1) {
                    nameTemp = "TEST_FACTORY_CUSTOMER_POWER";
                    output.println(nameTemp);
                }

                // An empty query result skips the loop and marks the run as NONE.
                if (sizeDatabase > 0) {
                    // each abnormal type is written at most once
                    for (int j = 0; j < sizeDatabase; j++) {
                        CustomerPowerResultBean resultTemp = listResultDatabase.get(j);
                        int type = resultTemp.getType();

                        // On international builds only the category is printed; otherwise the
                        // comma-separated names in the detail field are turned into labels through
                        // getLabelByPackageNames.
                        if ((type == 11) && (!checkedAppCpuFlag) && !(Build.IS_INTERNATIONAL_BUILD)) {
                            checkedAppCpuFlag = true;
                            String apps = "App bg cpu" + ": " + getLabelByPackageNames(resultTemp.getDetailName().split(","));
                            output.println(apps);
                        } else if ((type == 11) && (!checkedAppCpuFlag) && (Build.IS_INTERNATIONAL_BUILD)) {
                            checkedAppCpuFlag = true;
                            String apps = "App bg cpu";
                            output.println(apps);
                        }
                        if ((type == 12) && (!checkedAppWakelockFlag) && !(Build.IS_INTERNATIONAL_BUILD)) {
                            checkedAppWakelockFlag = true;
                            String apps = "App partial wakelock" + ": " + getLabelByPackageNames(resultTemp.getDetailName().split(","));
                            output.println(apps);
                        } else if ((type == 12) && (!checkedAppWakelockFlag) && (Build.IS_INTERNATIONAL_BUILD)) {
                            checkedAppWakelockFlag = true;
                            String apps = "App partial wakelock";
                            output.println(apps);
                        }
                        // Flag-to-type mapping: checkedServiceFlag for 2 (High brightness),
                        // checkedApkUsbFlag for 5, checkedCameraFlag for 6, checkedUnknownFlag for
                        // 1.
                        if ((type == 2) && (!checkedServiceFlag)) {
                            checkedServiceFlag = true;
                            output.println("High brightness");
                        }

                        if ((type == 5) && (!checkedApkUsbFlag)) {
                            checkedApkUsbFlag = true;
                            output.println("Kernel wakelock");
                        }
                        if ((type == 6) && (!checkedCameraFlag)) {
                            checkedCameraFlag = true;
                            output.println("Kernel wakeup");
                        }
                        if ((type == 1) && (!checkedUnknownFlag)) {
                            checkedUnknownFlag = true;
                            output.println("Bad signal");
                        }
                        // Type 100 prints nothing; it only lets the verdict become NONE.
                        if ((type == 100) && (!checkedNoneFlag)) {
                            checkedNoneFlag = true;
                            continue;
                        }
                    }
                } else {
                    Log.d(TAG, "customer power info power is not checked");
                    checkedNoneFlag = true;
                }

                // Any abnormal flag gives PASS. With no abnormal flag, NONE is printed only if a
                // type 100 row was seen or the table was empty; rows of other types alone leave
                // the verdict line out.
                if ((!checkedServiceFlag) && (!checkedApkUsbFlag) && (!checkedCameraFlag) && (!checkedUnknownFlag) && (!checkedAppWakelockFlag) && (!checkedAppCpuFlag)) {
                    if (checkedNoneFlag) {
                        if (testType == 0) {
                            nameTemp = "TEST_CUSTOMER_POWER";
                            nameTemp = nameTemp + ":" + "NONE";
                            output.println(nameTemp);
                        } else if (testType == 1) {
                            nameTemp = "TEST_FACTORY_CUSTOMER_POWER";
                            nameTemp = nameTemp + ":" + "NONE";
                            output.println(nameTemp);
                        }
                    }
                } else {
                    if (testType == 0) {
                        nameTemp = "TEST_CUSTOMER_POWER";
                        nameTemp = nameTemp + ":" + "PASS";
                        output.println(nameTemp);
                    } else if (testType == 1) {
                        nameTemp = "TEST_FACTORY_CUSTOMER_POWER";
                        nameTemp = nameTemp + ":" + "PASS";
                        output.println(nameTemp);
                    }
                }
                output.close();
            } catch (Exception e) {
                Log.e(TAG, "customer power info create autotestfile or write file failed");
            } finally {
                if (output != null) {
                    output.close();
                }
            }

        } else {
            if (testType == 0) {
                nameTemp = "  " + "TEST_CUSTOMER_POWER";
                pw.println(nameTemp);
            } else if (testType == 1) {
                nameTemp = "  " + "TEST_FACTORY_CUSTOMER_POWER";
                pw.println(nameTemp);
            }
            CustomerPowerResultBean resultTemp = null;
            // No once-only flags are used here, so repeated rows across the week each print their
            // own line.
            if (sizeWeekTime > 0) {
                for (int k = 0; k < sizeWeekTime; k++) {
                    resultTemp = listResultWeekTime.get(k);
                    int type = resultTemp.getType();

                    if ((type == 11) && (!Build.IS_INTERNATIONAL_BUILD)) {
                        checkedAppCpuFlag = true;
                        String apps = "  App bg cpu" + ": " + getLabelByPackageNames(resultTemp.getDetailName().split(","));
                        pw.println(apps);
                    } else if ((type == 11) && (Build.IS_INTERNATIONAL_BUILD)) {
                        checkedAppCpuFlag = true;
                        String apps = "  App bg cpu";
                        pw.println(apps);
                    }
                    if ((type == 12) && (!Build.IS_INTERNATIONAL_BUILD)) {
                        checkedAppWakelockFlag = true;
                        String apps = "  App partial wakelock" + ": " + getLabelByPackageNames(resultTemp.getDetailName().split(","));
                        pw.println(apps);
                    } else if ((type == 12) && (Build.IS_INTERNATIONAL_BUILD)) {
                        checkedAppWakelockFlag = true;
                        String apps = "  App partial wakelock";
                        pw.println(apps);
                    }
                    if (type == 2) {
                        checkedServiceFlag = true;
                        pw.println("  " + "High brightness");
                    }
                    if (type == 5) {
                        checkedApkUsbFlag = true;
                        pw.println("  " + "Kernel wakelock");
                    }
                    if (type == 6) {
                        checkedCameraFlag = true;
                        pw.println("  " + "Kernel wakeup");
                    }
                    if (type == 1) {
                        checkedUnknownFlag = true;
                        pw.println("  " + "Bad signal");
                    }
                    // As in the file branch, a type 100 row only enables the NONE verdict below.
                    if (type == 100 && (!checkedNoneFlag)) {
                        checkedNoneFlag = true;
                        continue;
                    }
                }
            } else {
                Log.d(TAG, "dump customer power info power is not checked");
                checkedNoneFlag = true;
            }

            // Same verdict rule as the file branch, with two-space indentation.
            if ((!checkedServiceFlag) && (!checkedApkUsbFlag) && (!checkedCameraFlag) && (!checkedUnknownFlag) && (!checkedAppWakelockFlag) && (!checkedAppCpuFlag)) {
                if (checkedNoneFlag) {
                    if (testType == 0) {
                        nameTemp = "TEST_CUSTOMER_POWER";
                        nameTemp = "  " + nameTemp + ":" + "NONE";
                        pw.println(nameTemp);
                    } else if (testType == 1) {
                        nameTemp = "TEST_FACTORY_CUSTOMER_POWER";
                        nameTemp = "  " + nameTemp + ":" + "NONE";
                        pw.println(nameTemp);
                    }
                }
            } else {
                if (testType == 0) {
                    nameTemp = "TEST_CUSTOMER_POWER";
                    nameTemp = "  " + nameTemp + ":" + "PASS";
                    pw.println(nameTemp);
                } else if (testType == 1) {
                    nameTemp = "TEST_FACTORY_CUSTOMER_POWER";
                    nameTemp = "  " + nameTemp + ":" + "PASS";
                    pw.println(nameTemp);
                }
            }
        }
    }

    /**
     * Maintenance mode writes to the fixed /data/local path; otherwise the file goes under
     * external storage. Null comes back when external storage does not exist.
     */
    private String targetFilePath(boolean debug) {
        if (debug) {
            return "/data/local/maintenance_mode/autotestfile";
        } else if (Environment.getExternalStorageDirectory().exists()) {
            return Environment.getExternalStorageDirectory().getPath() + "/autotestfile";
        } else {
            Log.d(TAG, "customer power info outputRecord sdcard dir is not exists");
            return null;
        }
    }

    /**
     * Builds the result list from fields set by initBatteryInfo. Which checks run depends on which
     * screen drain is fast. Without initBatteryInfo every time is zero and the result is a single
     * "Power none" bean.
     */
    public ArrayList<CustomerPowerResultBean> checkPowerConsume() {
        CustomerPowerResultBean resultRecord = null;
        ArrayList<CustomerPowerResultBean> listResultRecords = new ArrayList<>();

        boolean screenOnFast = false;
        boolean screenOffFast = false;

        // Needs at least an hour of screen-on or screen-off time, and at most 48 hours on battery.
        // 3600 * 1000 * 48 is 172,800,000 and still fits in int arithmetic.
        if (((mScreenOnTime >= 3600 * 1000) || (mScreenOffTime >= 3600 * 1000)) && (mWhichBatteryRealTime <= 3600 * 1000 * 48)) {
            screenOnFast = checkedScreenOnFast();
            screenOffFast = checkedScreenOffFast();
            Log.d(TAG, "customer power info checked screenOnFast = " + screenOnFast + ", screenOffFast = " + screenOffFast);
            // Both drains fast: every check runs, app cpu and wakelock, brightness, kernel
            // wakelocks, wakeups and bad signal, each adding its own bean.
            if (screenOnFast && screenOffFast) {
                if (checkedAppCpuAbnormal()) {
                    int abnomalSize = listAppAbnormalRecords.size();
                    String appNamesCpu = "";
                    for (int c = 0; c < abnomalSize; c++) {
                        CPAppAbnormalRecord appAbnormalRecord = listAppAbnormalRecords.get(c);
                        int uid = appAbnormalRecord.getUid();
                        int appType = appAbnormalRecord.getAppType();
                        String packageName = appAbnormalRecord.getPkgName();
                        String processName = appAbnormalRecord.getProcName();

                        // system and root uids are reported by process name
                        if ((uid == 1000) || (uid == 0)) {
                            if ((processName != null) && (appType == 11))
                            {
                                // Names are comma-joined with no leading comma, e.g.
                                // "system_server,com.example.app" (placeholder names), which
                                // outputResultPassAndNone later splits on commas.
                                appNamesCpu = "".equals(appNamesCpu) ? (appNamesCpu + processName) : (appNamesCpu + "," + processName);
                            }
                        } else {
                            if ((packageName != null) && (appType == 11)) {
                                appNamesCpu = "".equals(appNamesCpu) ? (appNamesCpu + packageName) : (appNamesCpu + "," + packageName);
                            }
                        }
                    }
                    // A type 11 entry whose package or process name is null adds nothing. If every
                    // name is null, no bean is added even though the check was true.
                    if (!"".equals(appNamesCpu)) {
                        Log.d(TAG, "customer power info checked checkPowerConsume appNames cpu = " + appNamesCpu);
                        listResultRecords.add(new CustomerPowerResultBean(11, "App bg cpu", appNamesCpu, 0, 0));
                    }
                }
                if (checkedAppWakelockAbnormal()) {
                    int abnomalSize = listAppAbnormalRecords.size();
                    String appNamesWakelock = "";
                    for (int c = 0; c < abnomalSize; c++) {
                        CPAppAbnormalRecord appAbnormalRecord = listAppAbnormalRecords.get(c);
                        int uid = appAbnormalRecord.getUid();
                        int appType = appAbnormalRecord.getAppType();
                        String packageName = appAbnormalRecord.getPkgName();
                        String processName = appAbnormalRecord.getProcName();

                        if ((uid == 1000) || (uid == 0)) {
                            if ((processName != null) && (appType == 12)) {
                                appNamesWakelock = "".equals(appNamesWakelock) ? (appNamesWakelock + processName) : (appNamesWakelock + "," + processName);
                            }
                        } else {
                            if ((packageName != null) && (appType == 12)) {
                                appNamesWakelock = "".equals(appNamesWakelock) ? (appNamesWakelock + packageName) : (appNamesWakelock + "," + packageName);
                            }
                        }
                    }
                    if (!"".equals(appNamesWakelock)) {
                        Log.d(TAG, "customer power info checked checkPowerConsume appNames wakelock = " + appNamesWakelock);
                        listResultRecords.add(new CustomerPowerResultBean(12, "App partial wakelock", appNamesWakelock, 0, 0));
                    }
                }
                if (checkedHighBrightness()) {
                    resultRecord = new CustomerPowerResultBean(2, "High brightness", null, 0, 0);
                    listResultRecords.add(resultRecord);
                }
                if (checkedKernelWakelocks()) {
                    resultRecord = new CustomerPowerResultBean(5, "Kernel wakelock", null, 0, 0);
                    listResultRecords.add(resultRecord);
                }
                if (checkedKernelWakeups()) {
                    resultRecord = new CustomerPowerResultBean(6, "Kernel wakeup", null, 0, 0);
                    listResultRecords.add(resultRecord);
                }
                // Without bad signal the list returns at once, so the trailing add never runs;
                // with bad signal resultRecord becomes the type 1 bean added after the branches.
                if (!checkedBadSignal()) {
                    return listResultRecords;
                }
                resultRecord = new CustomerPowerResultBean(1, "Bad signal", null, 0, 0);

            } else if (screenOnFast) {
                if (checkedHighBrightness()) {
                    resultRecord = new CustomerPowerResultBean(2, "High brightness", null, 0, 0);
                    listResultRecords.add(resultRecord);
                }

                if (!checkedBadSignal()) {
                    return listResultRecords;
                }
                resultRecord = new CustomerPowerResultBean(1, "Bad signal", null, 0, 0);
            } else if (screenOffFast) {
                if (checkedAppCpuAbnormal()) {
                    int abnomalSize = listAppAbnormalRecords.size();
                    String appNamesCpu = "";
                    for (int c = 0; c < abnomalSize; c++) {
                        CPAppAbnormalRecord appAbnormalRecord = listAppAbnormalRecords.get(c);
                        int uid = appAbnormalRecord.getUid();
                        int appType = appAbnormalRecord.getAppType();
                        String packageName = appAbnormalRecord.getPkgName();
                        String processName = appAbnormalRecord.getProcName();

                        if ((uid == 1000) || (uid == 0)) {
                            if ((processName != null) && (appType == 11)) {
                                // In this branch every name is prefixed with a comma, so the
                                // string starts with one, e.g. ",system_server,com.example.app"
                                // (placeholder names).
                                appNamesCpu = (appNamesCpu + "," + processName);
                            }
                        } else {
                            if ((packageName != null) && (appType == 11)) {
                                appNamesCpu = (appNamesCpu + "," + packageName);
                            }
                        }
                    }
                    if (!"".equals(appNamesCpu)) {
                        Log.d(TAG, "customer power info checked checkPowerConsume appNames cpu = " + appNamesCpu);
                        listResultRecords.add(new CustomerPowerResultBean(11, "App bg cpu", appNamesCpu, 0, 0));
                    }
                }
                if (checkedAppWakelockAbnormal()) {
                    int abnomalSize = listAppAbnormalRecords.size();
                    String appNamesWakelock = "";
                    for (int c = 0; c < abnomalSize; c++) {
                        CPAppAbnormalRecord appAbnormalRecord = listAppAbnormalRecords.get(c);
                        int uid = appAbnormalRecord.getUid();
                        int appType = appAbnormalRecord.getAppType();
                        String packageName = appAbnormalRecord.getPkgName();
                        String processName = appAbnormalRecord.getProcName();

                        if ((uid == 1000) || (uid == 0)) {
                            if ((processName != null) && (appType == 12)) {
                                appNamesWakelock = (appNamesWakelock + "," + processName);
                            }
                        } else {
                            if ((packageName != null) && (appType == 12)) {
                                appNamesWakelock = (appNamesWakelock + "," + packageName);
                            }
                        }
                    }
                    if (!"".equals(appNamesWakelock)) {
                        Log.d(TAG, "customer power info checked checkPowerConsume appNames wakelock = " + appNamesWakelock);
                        listResultRecords.add(new CustomerPowerResultBean(12, "App partial wakelock", appNamesWakelock, 0, 0));
                    }
                }
                if (checkedKernelWakelocks()) {
                    resultRecord = new CustomerPowerResultBean(5, "Kernel wakelock", null, 0, 0);
                    listResultRecords.add(resultRecord);
                }

                if (checkedKernelWakeups()) {
                    resultRecord = new CustomerPowerResultBean(6, "Kernel wakeup", null, 0, 0);
                    listResultRecords.add(resultRecord);
                }

                if (!checkedBadSignal()) {
                    return listResultRecords;
                }
                resultRecord = new CustomerPowerResultBean(1, "Bad signal", null, 0, 0);
            } else {
                Log.d(TAG, "customer power info the screen on consume and screen off consume is all good,it's ok");
                resultRecord = new CustomerPowerResultBean(100, "Power none", null, 0, 0);
            }
        } else {
            Log.d(TAG, "customer power info checked checkPowerConsume time is too short or too long");
            resultRecord = new CustomerPowerResultBean(100, "Power none", null, 0, 0);
        }
        // Reached only by the bad-signal and "Power none" outcomes, so at most one such bean is
        // appended.
        listResultRecords.add(resultRecord);

        return listResultRecords;
    }

    /**
     * Scans the per-app status records from initBatteryInfo. A record can yield a type 11 cpu
     * entry, a type 12 wakelock entry, both, or neither. An empty record list gives an empty
     * result.
     */
    public ArrayList<CPAppAbnormalRecord> getAppAbnormalRecords() {
        ArrayList<CPAppAbnormalRecord> listRecord = new ArrayList<>();
        if (mAppStatusRecords.size() > 0) {
            int statusRecordSize = mAppStatusRecords.size();
            CPAppAbnormalRecord temp = null;

            for (int i = 0; i < statusRecordSize; i++) {
                CPAppStatusRecord statusRecord = mAppStatusRecords.get(i);
                int uuid = statusRecord.getUid();
                String uidName = statusRecord.getUidName();
                String procName = statusRecord.getProcName();
                long wakelockTime = statusRecord.getWakelockTime();
                long cpuTime = statusRecord.getCpuTime();
                long foregroundTime = statusRecord.getForegroundTime();
                // cpu time spent outside the foreground
                long cpuTimeMinus = cpuTime - foregroundTime;

                // Only cpu time beyond foreground time counts, so an app that ran mostly in the
                // foreground is never flagged for cpu.
                if (cpuTimeMinus > 0) {
                    // uids 0 and 1000 are tagged "proc_cpu", others "uid_cpu"; the thresholds are
                    // the same.
                    if ((uuid == 0) || (uuid == 1000)) {
                        // Example: 5 h cpu with 3 h foreground leaves 2 h. Over 3 h on battery
                        // that passes both the one-hour test and the 50 percent test (66), giving
                        // a type 11 entry.
                        if ((mWhichBatteryRealTime > 3600 * 1000)
                                && (cpuTimeMinus > 3600 * 1000
                                        || (cpuTimeMinus * 100 / mWhichBatteryRealTime > 50))) {
                            Log.d(TAG, "customer power info app uuid = " + uuid + ", uidName = " + uidName + ", procName = " + procName + ", cpuTime = " + cpuTime +
                                    ", wakelockTime = " + wakelockTime + ", foregroundTime = " + foregroundTime);
                            temp = new CPAppAbnormalRecord(uuid, uidName, procName, 11, "proc_cpu", cpuTimeMinus, 0);
                            listRecord.add(temp);
                        }
                    } else {
                        if ((mWhichBatteryRealTime > 3600 * 1000)
                                && (cpuTimeMinus > 3600 * 1000 || (cpuTimeMinus * 100 / mWhichBatteryRealTime > 50))) {
                            Log.d(TAG, "customer power info app cuid = " + uuid + ", uidName = " + uidName + ", procName = " + procName + ", cpuTime = " + cpuTime +
                                    ", wakelockTime = " + wakelockTime + ", foregroundTime = " + foregroundTime);
                            temp = new CPAppAbnormalRecord(uuid, uidName, procName, 11, "uid_cpu", cpuTimeMinus, 0);
                            listRecord.add(temp);
                        }
                    }
                }

                // The wakelock test is measured against screen-off time. Example: 1.5 h held over
                // 2 h screen-off is 75 percent, giving a type 12 entry.
                if (mWhichBatteryRealTime > 0) {
                    if (mScreenOffTime > 3600 * 1000
                            && (wakelockTime * 100 / mScreenOffTime > 50
                                    || wakelockTime > 3600 * 1000)) {
                        Log.d(TAG, "customer power info app puid = " + uuid + ", uidName = " + uidName + ", procName = " + procName + ", cpuTime = " + cpuTime +
                                ", wakelockTime = " + wakelockTime + ", foregroundTime = " + foregroundTime);
                        temp = new CPAppAbnormalRecord(uuid, uidName, procName, 12, "wakelock_", wakelockTime, 0);
                        listRecord.add(temp);
                    }
                }
            }
        }
        return listRecord;
    }

    /**
     * Joins names with commas. uids 1000, 0 and -1 keep the raw name; other packages are shown by
     * their app label from CustomerPowerUtil. An empty array gives an empty string.
     */
    public String getLabelByPackageNames(String[] packageNames) {
        String label = "";
        int uid = 0;
        for (String packageName : packageNames) {
            uid = CustomerPowerUtil.getUidByPackageName(mContext, packageName);
            if ((uid == 1000) || (uid == 0) || (uid == -1)) {
                label = "".equals(label) ? (label + packageName) : (label + "," + packageName);
            } else {
                label = "".equals(label) ? (label + CustomerPowerUtil.getLabelByPackageName(mContext, packageName)) : (label + "," + CustomerPowerUtil.getLabelByPackageName(mContext, packageName));
            }
        }
        return label;
    }

    /**
     * Must run before any check or checkPowerConsume. It replaces every field, including both
     * kernel lists and the app records, from the stats object using the fixed realtime.
     */
    public void initBatteryInfo() {
        mWhichBatteryRealTime = CustomerPowerHelper.getWhichBatteryRealtime(mBatteryStatsImpl, mRawRealtime, WHICH);
        mScreenOnTime = CustomerPowerHelper.getScreenOnTime(mBatteryStatsImpl, mRawRealtime, WHICH);
        mScreenOffTime = CustomerPowerHelper.getScreenOffTime(mBatteryStatsImpl, mRawRealtime, WHICH);
        mScreenOnDischargeLevel = CustomerPowerHelper.getScreenOnDischargedLevel(mBatteryStatsImpl);
        mScreenOffDischargeLevel = CustomerPowerHelper.getScreenOffDischargedLevel(mBatteryStatsImpl);
        mBadSignalTime = CustomerPowerHelper.getBadSignalTime(mBatteryStatsImpl, mRawRealtime, WHICH);
        mHighBrightnessTime = CustomerPowerHelper.getHighBrightnessTime(mBatteryStatsImpl, mRawRealtime, WHICH);
        mKernelWakelocks = CustomerPowerHelper.getKernelWakelockStats(mBatteryStatsImpl, mRawRealtime, WHICH);
        mKernelWakeups = CustomerPowerHelper.getKernelWakeups(mBatteryStatsImpl, mRawRealtime, WHICH);

        mAppStatusRecords = CustomerPowerHelper.getAppStatusRecords(mContext, mBatteryStatsImpl, mRawRealtime, WHICH);
        Log.d(TAG, "customer power info mWhichBatteryRealTime = " + mWhichBatteryRealTime + ", mScreenOnTime = " +
                        mScreenOnTime + ", mScreenOffTime = " + mScreenOffTime + ", mScreenOnDischargeLevel = " +
                        mScreenOnDischargeLevel + ", mScreenOffDischargeLevel = " + mScreenOffDischargeLevel +
                        ", mBadSignalTime = " + mBadSignalTime + ", mHighBrightnessTime = " + mHighBrightnessTime);
    }

    /**
     * With stats it loads them and then reports stored results; it does not call checkPowerConsume
     * itself. Without stats it writes only a FAIL verdict.
     */
    public void outputFinalResult(PrintWriter pw, int testType) {
        if (mBatteryStatsImpl != null) {
            Log.d(TAG, "customer power info batteryStatsImpl is not null");
            initBatteryInfo();
            outputResultPassAndNone(pw, testType);
        } else {
            Log.d(TAG, "customer power info batteryStatsImpl is null");
            outputResultFail(pw, testType);
        }
    }
}
