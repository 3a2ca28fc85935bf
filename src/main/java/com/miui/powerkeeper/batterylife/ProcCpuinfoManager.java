/*
 * Captures `dumpsys cpuinfo` snapshots while chosen apps stay in the foreground on battery power.
 * It keeps short snapshots per package in memory and appends longer ones to a daily log file when
 * battery current passes a per-app threshold. The constructor reads the supported packages from a
 * JSON setting. While on battery, foreground, screen-on and screen-off events arrive on a
 * background-thread handler. That handler schedules three delayed snapshots for a supported app,
 * and leaving that app or turning the screen off cancels them and may write the detailed log.
 * onBatteryChanged registers or unregisters these events as charging state changes, and
 * doUploadAppCpuinfoData and dump read the collected map.
 */
package com.miui.powerkeeper.batterylife;

import android.annotation.NonNull;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.data.AppCpuinfoData;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miui.os.Build;
import miui.process.ForegroundInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcCpuinfoManager {
    public static final String TAG = "ProcCpuinfoManager";

    private static final String POWER_STAT_FILE_DIR = "/data/miuilog/power/";
    private static final String STATS_FILE_SUFFIX = "-abnormal_cpuinfo.log";

    /**
     * Delays for the three in-memory snapshots: 2, 30 and 60 minutes after a supported app comes
     * to the foreground or the screen turns on.
     */
    private static final long DELAY_TIME_MS0 = 2 * 60 * 1000;
    private static final long DELAY_TIME_MS1 = 30 * 60 * 1000;
    private static final long DELAY_TIME_MS2 = 60 * 60 * 1000;

    /**
     * The in-memory snapshot keeps 5 top-level process lines, and the file snapshot keeps 10, each
     * followed by up to 5 indented detail lines.
     */
    private static final int CPUINFO_TOPN_1 = 5;
    private static final int CPUINFO_TOPN_2 = 10;
    private static final int CPUINFO_DETAILS_NUM = 5;

    /**
     * Thresholds compared against getCurrentNow in mA with a strict greater-than: 500 for level 0
     * packages, 650 for level 1 and 1000 for all others.
     */
    private static int CURRENT_LEVEL_1 = 500;
    private static int CURRENT_LEVEL_2 = 650;
    private static int CURRENT_LEVEL_3 = 1000;

    /**
     * checkFile keeps this many of the newest entries in the log directory.
     */
    private static int MAX_LOG_FILES = 3;

    /**
     * mCurrentInfo is read by the runnables when they run, not when they are posted, so a snapshot
     * is tagged with whatever app is foreground at that moment.
     */
    private ForegroundInfo mCurrentInfo;
    /**
     * The app whose snapshots are pending; writeCpuinfoToFile uses its package to pick the
     * threshold and log header.
     */
    private ForegroundInfo mLastFgInfo = null;
    private Context mContext;
    private Handler mHandler;
    /**
     * Null means no package is supported, so isAppSupport rejects everything and no snapshot is
     * taken.
     */
    private String[] mSupportPkgs;
    /**
     * Keyed by package; each value holds one snapshot slot per delay index.
     */
    private ArrayMap<String, AppCpuinfoData> mTotalAppCpuInfoMap;
    private boolean mOnBattery;

    EventsAggregator mEventsAggregator;

    /**
     * Fixed instances are needed because removeCallbacks matches by identity; the int picks the
     * slot in appCpuInfo that fgChanged fills.
     */
    private Runnable mStatsRunnable0 = () -> fgChanged(mCurrentInfo, 0);
    private Runnable mStatsRunnable1 = () -> fgChanged(mCurrentInfo, 1);
    private Runnable mStatsRunnable2 = () -> fgChanged(mCurrentInfo, 2);

    ProcCpuinfoManager(Context context) {
        mTotalAppCpuInfoMap = new ArrayMap<>();
        mContext = context;
        // Runs every event and posted snapshot on the shared background looper, so the fields are
        // touched from that one thread.
        mHandler = new Handler(BackgroundThread.getHandler().getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                ProcCpuinfoManager.this.handleMessage(msg);
            }
        };
        String supportList = SimpleSettings.Misc.getString(mContext, "proc_cpu_time_in_state", "");
        // An empty setting returns here, before battery state and event registration, so
        // mOnBattery stays false and no events are received until onBatteryChanged(true).
        if (supportList.length() <= 0) return;

        // The setting is a JSON object whose pkgList or pkgList_intl value is a
        // semicolon-separated package list; "none" clears the list, and an empty value leaves it
        // as it was. A parse error is only printed, and setup continues.
        try {
            JSONObject jsonObject = new JSONObject(supportList);
            String pkgList;
            if (Build.IS_INTERNATIONAL_BUILD) {
                pkgList = jsonObject.optString("pkgList_intl");
            } else {
                pkgList = jsonObject.optString("pkgList");
            }

            if (pkgList.length() > 0) {
                if ("none".equalsIgnoreCase(pkgList)) {
                    mSupportPkgs = null;
                } else {
                    mSupportPkgs = pkgList.split(";");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Passing a null receiver returns the last sticky battery intent without registering a
        // receiver.
        Intent intent = mContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Charging and full count as plugged in; every other status, including the -1 default,
        // counts as on battery.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            mOnBattery = false;
        } else {
            mOnBattery = true;
        }

        Log.d(TAG, "mOnBattery is " + mOnBattery);
        mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        // Events are only needed on battery; onBatteryChanged handles later changes.
        if (mOnBattery && mEventsAggregator != null) {
            mEventsAggregator.registerForForegroundInfo(mHandler);
            mEventsAggregator.registerForScreenOn(mHandler, null);
            mEventsAggregator.registerForScreenOff(mHandler, null);
        }
    }

    /**
     * Fills a slot once per package: if slot i already holds text, later calls leave it. For
     * example, an app kept in front for 65 minutes ends with slots 0, 1 and 2 filled at 2, 30 and
     * 60 minutes.
     */
    private void fgChanged(ForegroundInfo info, int i) {
        String pkg = info.mForegroundPackageName;
        Log.d(TAG, "pkg is " + pkg + ",  i = " + i);
        if (!isAppSupport(pkg)) {
            return;
        }
        AppCpuinfoData mCurrentAppCpuInfo;
        if (mTotalAppCpuInfoMap.containsKey(pkg)) {
            mCurrentAppCpuInfo = mTotalAppCpuInfoMap.get(pkg);
        } else {
            // A new record is only stored in the map once a snapshot is written into it.
            mCurrentAppCpuInfo = new AppCpuinfoData(pkg);
        }
        // The bounds check keeps an out-of-range index from reaching the array.
        if (i >= 0 && i < mCurrentAppCpuInfo.appCpuInfo.length &&
                (mCurrentAppCpuInfo.appCpuInfo[i].isEmpty() || mCurrentAppCpuInfo.appCpuInfo[i].equals(""))) {
            String cpuinfoV1 = getTopNProcessInfoFromCpuInfoV1(CPUINFO_TOPN_1);
            Log.d(TAG, cpuinfoV1);
            mCurrentAppCpuInfo.appCpuInfo[i] = cpuinfoV1;
            mTotalAppCpuInfoMap.put(pkg, mCurrentAppCpuInfo);
        }
    }


    /**
     * Returns the battery current in mA, or 0 when the sysfs value is empty or unparsable. A zero
     * never passes any threshold, so no file log is written in that case.
     */
    private float getCurrentNow() {
        // the unit of current is uA. Convert the units to mA
        BatteryManager manager = (BatteryManager) PowerKeeperApplication.getAppContext().getSystemService(Context.BATTERY_SERVICE);
        if (manager != null) {
            // Integer division by 1000 converts microamps, so 650000 gives 650.0.
            float currentNow = (manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000.0f);
            Log.d(TAG, "current1 = " + currentNow);
            return currentNow;
        } else {
            String currentNow = BLUtils.readSysNodeInfo("/sys/class/power_supply/battery/current_now");
            Log.d(TAG, "current2 =" + currentNow);
            if (currentNow != null && currentNow.length() > 0) {
                int current = 0;
                try {
                    current = Integer.parseInt(currentNow);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return 0f;
                }
                return (current / 1000.0f);
            }
        }
        return 0f;
    }

    /**
     * Returns the first two output lines plus up to topn top-level process lines, rendered with
     * Arrays.toString. Slots that stay unfilled print as null; with topn 5 the array has 7
     * entries, and a failed exec returns all seven as null.
     */
    private String getTopNProcessInfoFromCpuInfoV1(int topn) {
        int line = 0;
        String cpuInfo[] = new String[topn + 2];
        String info = "dumpsys cpuinfo";

        Process process;
        try {
            process = Runtime.getRuntime().exec(info);
        } catch (IOException e) {
            Log.e(TAG, "can't exec the cmd ", e);
            return Arrays.toString(cpuInfo);
        }
        InputStreamReader inputReader = null;
        BufferedReader br = null;
        try {
            inputReader = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(inputReader);
            String str;
            while ((str = br.readLine()) != null) {
                // The first two lines are the report header and are kept whatever their content.
                if (line < 2) {
                    cpuInfo[line++] = str.trim();
                    continue;
                }
                if (!str.contains("%")) continue;
                // A top-level process line has a percentage but no iowait and no indentation;
                // lines with four spaces or "   +" are per-thread or detail lines under a process.
                if (!str.contains("iowait") && !str.contains("    ") && !str.contains("   +")) {
                    // The full check comes before storing, so reading stops at the first process
                    // line past topn; shorter output simply ends the loop.
                    if (line >= topn + 2) {
                        String cpuinfo = Arrays.toString(cpuInfo);
                        return cpuinfo;
                    }
                    cpuInfo[line++] = str.trim();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "io error when read stream", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "close file stream error", e);
                }
            }
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "close file stream error", e);
                }
            }
            process.destroy();
        }
        return Arrays.toString(cpuInfo);
    }

    /**
     * Like V1 but builds newline-joined text and keeps up to CPUINFO_DETAILS_NUM indented detail
     * lines after each kept process line. With topn 10 it yields 2 header lines plus at most 10
     * process lines, each followed by up to 5 details. Only the header lines are trimmed.
     */
    private String getTopNProcessInfoFromCpuInfoV2(int topn) {
        StringBuilder sb = new StringBuilder();
        int i = 0, j = 0;
        String info = "dumpsys cpuinfo";

        Process process;
        try {
            process = Runtime.getRuntime().exec(info);
        } catch (IOException e) {
            Log.e(TAG, "can't exec the cmd ", e);
            return sb.toString();
        }
        InputStreamReader inputReader = null;
        BufferedReader br = null;
        try {
            inputReader = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(inputReader);
            String cpu;
            while ((cpu = br.readLine()) != null) {

                if (i < 2) {
                    cpu = cpu.trim();
                    sb.append(cpu + "\n");
                    i++;
                    continue;
                }

                // j counts remaining detail lines for the last kept process. The first line that
                // is not a detail resets j and is then judged as a possible process line.
                if (j > 0) {
                    if (cpu.contains("%") && (cpu.contains("    ") || cpu.contains("   +"))) {
                        sb.append(cpu + "\n");
                        j--;
                        continue;
                    } else {
                        j = 0;
                    }
                }

                if (!cpu.contains("%")) continue;
                if (cpu.contains("iowait") || cpu.contains("    ") || cpu.contains("   +")) continue;
                if (i < topn + 2) {
                    sb.append(cpu + "\n");
                    i++;
                    j = CPUINFO_DETAILS_NUM;
                    continue;
                }
                // Reached at the first process line after topn, which ends the read early.
                break;
            }
        } catch (IOException e) {
            Log.e(TAG, "io error when read stream", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "close file stream error", e);
                }
            }
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "close file stream error", e);
                }
            }
            process.destroy();
        }
        return sb.toString();
    }

    private void handleMessage(Message message) {
        EventsAggregator mEventsAggregator;
        int what = message.what;
        switch (what) {

            case -9: // foreground info changed
                mCurrentInfo = (ForegroundInfo) message.obj;
                if (mLastFgInfo != null) {
                    /* The topActivity is the same. */
                    if (mLastFgInfo.mForegroundUid == mCurrentInfo.mForegroundUid) return;
                    if (isAppSupport(mLastFgInfo.mForegroundPackageName)) {
                        mHandler.removeCallbacks(mStatsRunnable0);
                        mHandler.removeCallbacks(mStatsRunnable1);
                        mHandler.removeCallbacks(mStatsRunnable2);
                        writeCpuinfoToFile();
                    }
                }
                if (isAppSupport(mCurrentInfo.mForegroundPackageName)) {
                    mHandler.postDelayed(mStatsRunnable0, DELAY_TIME_MS0);
                    mHandler.postDelayed(mStatsRunnable1, DELAY_TIME_MS1);
                    mHandler.postDelayed(mStatsRunnable2, DELAY_TIME_MS2);
                }
                mLastFgInfo = mCurrentInfo;
                break;
            // Screen on clears every pending runnable and message, then restarts all three timers
            // for the current app from zero. This local shadows the field.
            case -4: // screen on
                mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
                if (mEventsAggregator != null) {
                    mCurrentInfo = mEventsAggregator.getForegroundInfo();
                    mHandler.removeCallbacksAndMessages(null);
                    if (isAppSupport(mCurrentInfo.mForegroundPackageName)) {
                        mHandler.postDelayed(mStatsRunnable0, DELAY_TIME_MS0);
                        mHandler.postDelayed(mStatsRunnable1, DELAY_TIME_MS1);
                        mHandler.postDelayed(mStatsRunnable2, DELAY_TIME_MS2);
                    }
                    mLastFgInfo = mCurrentInfo;
                }
                break;

            // Screen off cancels pending snapshots and logs for the last app; mLastFgInfo is kept,
            // so a later foreground change compares against it.
            case -5: // screen off
                if (mLastFgInfo != null && isAppSupport(mLastFgInfo.mForegroundPackageName)) {
                    mHandler.removeCallbacks(mStatsRunnable0);
                    mHandler.removeCallbacks(mStatsRunnable1);
                    mHandler.removeCallbacks(mStatsRunnable2);
                    writeCpuinfoToFile();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Exact string match by linear scan; a null package never matches.
     */
    private boolean isAppSupport(String pkg) {
        if (null == mSupportPkgs) {
            Log.d(TAG, "mSupportPkgs is null");
            return false;
        } else {
            for (String temp : mSupportPkgs) {
                if (temp.equals(pkg)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * true gives rwxrwxr-x and false gives r--r--r--. Any failure, such as a missing file or a
     * file system without POSIX attributes, is only logged.
     */
    private void setFilePermission(String path, boolean select) {
        try {
            Path filePath = Paths.get(path);
            Set<PosixFilePermission> permissions = new HashSet<>();

            if (select) {
                permissions.add(PosixFilePermission.OWNER_READ);
                permissions.add(PosixFilePermission.OWNER_WRITE);
                permissions.add(PosixFilePermission.OWNER_EXECUTE);
                permissions.add(PosixFilePermission.GROUP_READ);
                permissions.add(PosixFilePermission.GROUP_WRITE);
                permissions.add(PosixFilePermission.GROUP_EXECUTE);
                permissions.add(PosixFilePermission.OTHERS_READ);
                permissions.add(PosixFilePermission.OTHERS_EXECUTE);
            } else {
                permissions.add(PosixFilePermission.OWNER_READ);
                permissions.add(PosixFilePermission.GROUP_READ);
                permissions.add(PosixFilePermission.OTHERS_READ);
            }

            Files.setPosixFilePermissions(filePath, permissions);
        } catch (Exception e) {
            Log.e(TAG, "setFilePermission: e: " + e);
        }
    }

    /**
     * Needs mLastFgInfo to be non-null. Both callers check this first.
     */
    private void writeCpuinfoToFile() {
        float currentNow = getCurrentNow();
        Log.d(TAG, "currentNow is " + currentNow);
        boolean isLogToFile = false;
        int currentLevel = 3;
        // Package-specific levels pick the threshold below. For example, a current of 700 mA is
        // logged for a level 1 package (700 > 650) but not for an unlisted one (700 < 1000).
        switch (mLastFgInfo.mForegroundPackageName) {
            case "com.miui.home":
                currentLevel = 0;
                break;
            case "com.tencent.mm":
            case "com.taobao.taobao":
            case "com.ss.android.ugc.aweme":
            case "tv.danmaku.bili":
                currentLevel = 1;
                break;
            default:
                break;
        }
        switch (currentLevel) {
            case 0:
                isLogToFile = currentNow > CURRENT_LEVEL_1;
                break;
            case 1:
                isLogToFile = currentNow > CURRENT_LEVEL_2;
                break;
            default:
                isLogToFile = currentNow > CURRENT_LEVEL_3;
                break;
        }
        // Each entry reads "package (yyyy-MM-dd HH:mm:ss.SSS) : ", then the V2 snapshot, then a
        // blank line, appended by seeking to the current end of the file.
        if (isLogToFile) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            long fgDuration = System.currentTimeMillis();
            String header = mLastFgInfo.mForegroundPackageName + " (";
            String timestamp = dateFormat.format(new Date(fgDuration)) + ") : \n";
            String cpuinfo = getTopNProcessInfoFromCpuInfoV2(CPUINFO_TOPN_2);
            Log.d(TAG, "cpuinfo: " + cpuinfo);
            String allInfo = header + timestamp + cpuinfo + "\n";
            File file = getFile();
            if (file != null) {
                try {
                    RandomAccessFile stats = new RandomAccessFile(file, "rw");
                    stats.seek(stats.length());
                    stats.writeBytes(allInfo);
                    stats.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Counts every entry in the directory, not only this class's logs, and deletes the oldest by
     * modification time. With 5 entries the 2 oldest are removed.
     */
    public void checkFile() {
        File folder = new File(POWER_STAT_FILE_DIR);
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles != null && listOfFiles.length > MAX_LOG_FILES) {
            Arrays.sort(listOfFiles, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < listOfFiles.length - MAX_LOG_FILES; i++) {
                listOfFiles[i].delete();
            }
        }
    }

    /**
     * Drops the collected data and pending work and unregisters from events.
     * doUploadAppCpuinfoData, dump and resetAllData dereference the map, so they need it non-null.
     */
    void destroy() {
        if (mTotalAppCpuInfoMap != null) {
            mTotalAppCpuInfoMap.clear();
            mTotalAppCpuInfoMap = null;
        }
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        EventsAggregator mEventsAggregator;

        mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (mEventsAggregator != null) {
            mEventsAggregator.unregisterForForegroundInfo(mHandler);
            mEventsAggregator.unregisterForScreenOn(mHandler);
            mEventsAggregator.unregisterForScreenOff(mHandler);
        }
    }

    /**
     * Copies the key list before iterating. A package removed from the support list after
     * collection is skipped even though its data remains in the map.
     */
    public List<AppCpuinfoData> doUploadAppCpuinfoData() {
        List<AppCpuinfoData> resultList = new ArrayList<>();
        List<String> pkgList = new ArrayList<>(mTotalAppCpuInfoMap.keySet());
        for (String str : pkgList) {
            if (isAppSupport(str)) {
                AppCpuinfoData mCurrentAppCpuInfo = mTotalAppCpuInfoMap.get(str);
                AppCpuinfoData resultData = new AppCpuinfoData(str, mCurrentAppCpuInfo.appCpuInfo);
                resultList.add(resultData);
            }
        }
        return resultList;
    }

    /**
     * Prints every slot of every package, including ones no snapshot has filled yet.
     */
    public String dump() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("mSupportPkgs:" + Arrays.toString(mSupportPkgs) + "\n");

        sBuilder.append("AppCpuInfo:\n");
        List<String> pkgList = new ArrayList<>(mTotalAppCpuInfoMap.keySet());
        for (String pkg : pkgList) {
            sBuilder.append("  pkg:" + pkg + "\n");
            String[] appCpuInfo = mTotalAppCpuInfoMap.get(pkg).appCpuInfo;
            for (int i = 0; i < appCpuInfo.length; i++) {
                sBuilder.append("      " + appCpuInfo[i] + "\n");
            }
        }
        return sBuilder.toString();
    }

    /**
     * One file per calendar day, named like yyyy-MM-dd-abnormal_cpuinfo.log, so entries from the
     * same day share a file. Permissions are reset to rwxrwxr-x on every call.
     */
    public File getFile() {
        long sysTime = System.currentTimeMillis();
        Date date = new Date(sysTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String fileName = simpleDateFormat.format(date) + STATS_FILE_SUFFIX;
        Log.d(TAG, "fileName: " + fileName);
        File file = FileUtil.createFile(POWER_STAT_FILE_DIR + fileName);
        setFilePermission(file.getAbsolutePath(), true);
        return file;
    }

    public void onBatteryChanged(boolean onBattery) {
        Log.i(TAG, "onBatteryChanged, onBattery is " + onBattery);
        // Repeated reports of the same state are ignored, so events are never registered twice.
        if (mOnBattery == onBattery) {
            return;
        }
        mOnBattery = onBattery;
        if (!mOnBattery) {
            // Plugging in cancels all pending snapshots. mLastFgInfo is kept, so a later unplug
            // compares new foreground events against it.
            mHandler.removeCallbacksAndMessages(null);
            if (mEventsAggregator != null) {
                mEventsAggregator.unregisterForForegroundInfo(mHandler);
                mEventsAggregator.unregisterForScreenOn(mHandler);
                mEventsAggregator.unregisterForScreenOff(mHandler);
            }
        } else {
            if (mEventsAggregator != null) {
                mEventsAggregator.registerForForegroundInfo(mHandler);
                mEventsAggregator.registerForScreenOn(mHandler, null);
                mEventsAggregator.registerForScreenOff(mHandler, null);
            }
        }
    }

    /**
     * Clears the collected snapshots only; the support list is kept.
     */
    public void resetAllData() {
        mTotalAppCpuInfoMap.clear();
    }

    /**
     * Replaces the support list used by every later check; null disables collection.
     */
    public void setSupportPkgs(String[] pkgs) {
        mSupportPkgs = pkgs;
    }
}
