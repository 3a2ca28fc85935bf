/*
 * Tracks foreground sessions per package, recording battery capacity drop, elapsed seconds and
 * cold-start times in an in-memory map that is merged into one serialized file per package.
 * onNotify drives it: a foreground change ends the previous uid's session and starts one for the
 * new app, plugging in a charger ends the session and unplugging starts one, and codes 0 and 1
 * start or end it for the known foreground app. A finished session becomes an AppUsage record only
 * if it lasted at least minSessionMs and capacity fell. Once a package holds flushThreshold
 * records, its memory and file data are merged, written and dropped from the map. getHistory and
 * getAverageConsumptionPerHour read the file and memory data together.
 */
package com.miui.powerkeeper.siming.shaosi;

import android.annotation.Nullable;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.batterylife.BLUtils;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.event.EventsAggregator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import miui.process.ForegroundInfo;

/**
 * 统计应用使用情况。应用的数据包括：
 * 1. 应用的冷启动时间。
 * 2. 应用每次使用超过最短时长的耗电量和持续时间。
 * 3. 按每个应用的使用情况对统计的数据进行持久化存储。
 * <p>
 * 平均每小时的耗电量 = 耗电量 * 3600 / 总时间。
 */
public class AppUsageN extends BaseStrategy {
    /**
     * Record count at which endSession writes a package's history to its file: 3 in debug builds,
     * 30 otherwise.
     */
    public static final int flushThreshold;
    /**
     * Shortest session that is counted: 10,000 ms in debug builds, 600,000 ms (10 minutes)
     * otherwise.
     */
    private static final int minSessionMs;

    static {
        boolean debug = SmartPower.Config.DEBUG;
        minSessionMs = debug ? 10 * 1000 : 10 * 60 * 1000;
        flushThreshold = debug ? 3 : 30;
    }

    /**
     * Per-package data not yet written to disk, keyed by package name; file data is added to it
     * only by loadMergedHistory and getHistory.
     */
    private final HashMap<String, UsageHistory> usageHistories = new HashMap<>();
    private final Context context;
    /**
     * The one open session; it is replaced by each startSession and cleared only after a session
     * is recorded.
     */
    private UsageSession currentSession = null;
    /**
     * Time of the last trimStaleRecords pass; -1 means no pass yet, so the first charging event
     * always trims.
     */
    private long lastCleanupTime = -1;
    /**
     * Stays "/" until ensureDataDir finds or creates the appUsage directory, and history file
     * paths are built from it.
     */
    private String dataDir = "/";
    private ForegroundInfo foregroundInfo;
    /**
     * Guards every change to or copy of an appUsageDeque; totals and coldStartDeque are not
     * guarded by it.
     */
    private Object lock = new Object();
    /**
     * Runs on the shared background thread, so directory setup and file deletion stay off the
     * looper passed to the constructor.
     */
    Handler handler = new Handler(BackgroundThread.getHandler().getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 初始化数据目录并注册监听
                case 1:
                    registerListeners();
                    break;
                // 应用安装或卸载，msg.obj 为包名
                case EventsAggregator.COMMON_MSG_PACKAGE_REMOVED:
                    deleteHistoryFile((String) msg.obj);
                    // Only the in-memory entry is dropped here; the file is deleted on the line
                    // above.
                    usageHistories.remove(msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 104 is passed to BaseStrategy unchanged; the context is read before message 1 is sent
     * because ensureDataDir needs it.
     */
    protected AppUsageN(Looper handlerLoop) {
        super(handlerLoop, 104);
        context = PowerKeeperApplication.getAppContext();

        handler.sendEmptyMessage(1);
        // Subscribes to notify codes 2, 1, 0 and 4, the same four cases that onNotify handles.
        StrategyDispatcher.Registry.register(notifyHandler, 2, 1, 0, 4);
    }

    /**
     * Opens a session with the current time and capacity as its baseline; if the capacity read
     * fails, the earlier session object stays in place.
     */
    private void startSession(int uid, String pkgName, boolean isColdStart) {
        synchronized (this) {
            long currentTime = System.currentTimeMillis();
            int currentBatteryCap = getBatteryCapacity();

            // 读取电量失败时不记录
            if (currentBatteryCap == -1) {
                return;
            }

            currentSession = new UsageSession();
            currentSession.uid = uid;
            currentSession.pkgName = pkgName;
            currentSession.startTimeMs = currentTime;
            currentSession.startBatteryCap = currentBatteryCap;
            // Cold starts are stored even if the session later turns out too short to count.
            if (isColdStart) {
                recordColdStart(currentSession);
            }
        }
    }

    /**
     * Ends the session only for the uid that opened it. If the session is too short or capacity
     * did not fall, nothing is recorded and currentSession is left set.
     */
    private void endSession(int uid) {
        synchronized (this) {
            if (currentSession == null || uid != currentSession.uid) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            // app使用时间低于minSessionMs的不进行统计
            if (currentTime - currentSession.startTimeMs < minSessionMs) {
                return;
            }

            int currentBatteryCap = getBatteryCapacity();

            // 耗电量不对的时候就不要统计了
            int batteryCost = currentSession.startBatteryCap - currentBatteryCap;
            // Zero or negative means no drop, or a charge during the session; for example 80 at
            // start and 80 at end gives a cost of 0 and is skipped.
            if (batteryCost <= 0) {
                return;
            }

            AppUsage appUsage = new AppUsage();
            appUsage.startTimeMs = currentSession.startTimeMs;
            appUsage.consumption = batteryCost;
            // Whole seconds, truncated: 725,900 ms gives 725.
            appUsage.timeS = (int) ((currentTime - appUsage.startTimeMs) / 1000);

            // Totals accumulate in memory only; they reach disk when this history is merged and
            // written.
            UsageHistory usageHistory = getOrCreateHistory(currentSession.pkgName);
            usageHistory.uid = currentSession.uid;
            usageHistory.pkgName = currentSession.pkgName;
            usageHistory.totalConsumption += appUsage.consumption;
            usageHistory.totalTimeS += appUsage.timeS;
            synchronized (lock) {
                usageHistory.appUsageDeque.addLast(appUsage);
            }

            // With flushThreshold 30, the 30th record triggers a write of file plus memory data.
            // The entry is then removed so those records are not merged into the file a second
            // time.
            if (usageHistory.appUsageDeque.size() >= flushThreshold) {
                String pkgName = usageHistory.pkgName;
                writeHistory(pkgName, loadMergedHistory(pkgName));

                usageHistories.remove(usageHistory.pkgName);
            }

            currentSession = null;
        }
    }

    /**
     * Used by the "-wa" dump option: merges every in-memory history into its file and drops it
     * from the map, using the iterator so removal during iteration is allowed.
     */
    private void flushAllEntries() {
        for (Iterator<Map.Entry<String, UsageHistory>> it = usageHistories.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, UsageHistory> entry = it.next();
            String pkgName = entry.getKey();

            UsageHistory usageHistory = loadMergedHistory(pkgName);
            writeHistory(pkgName, usageHistory);

            it.remove();
        }
    }

    /**
     * Writes each in-memory history merged onto its file copy, so earlier stored data is kept.
     */
    private void saveAndClearAll() {
        // Merges each package with its file copy before writing; the map is cleared only after
        // every write.
        Iterator<String> it = usageHistories.keySet().iterator();
        while (it.hasNext()) {
            String pkgName = it.next();
            UsageHistory usageHistory = usageHistories.get(pkgName);
            if (usageHistory == null) {
                continue;
            }

            writeHistory(usageHistory.pkgName, loadMergedHistory(pkgName));
        }
        usageHistories.clear();
    }

    /**
     * Writes the whole history object to the package file, replacing earlier content; merging has
     * to be done by the caller.
     */
    private void writeHistory(String pkgName, UsageHistory usageHistory) {
        synchronized (this) {
            String file = getFilePath(pkgName);
            BLUtils.writeFile(file, usageHistory);
        }
    }

    /**
     * Runs at most once every three days (259,200,000 ms) and only for packages currently in
     * memory. Each one is merged with its file, trimmed, written back and removed from the map.
     * Returns true when the pass ran, even if the map was empty.
     */
    private boolean trimStaleRecords() {
        long now = System.currentTimeMillis();
        // 三天内最多清理一次
        if ((lastCleanupTime != -1) && (now - lastCleanupTime <= 3 * 24 * 3600 * 1000)) {
            return false;
        }

        lastCleanupTime = now;
        for (Iterator<Map.Entry<String, UsageHistory>> it = usageHistories.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, UsageHistory> entry = it.next();
            String pkgName = entry.getKey();

            UsageHistory usageHistory = loadMergedHistory(pkgName);
            // Trimming starts only above 100 entries: first entries older than 180 days are
            // dropped, then the oldest until 500 remain.
            if (usageHistory.coldStartDeque.size() > 100) {
                while (!usageHistory.coldStartDeque.isEmpty()
                        && (now - usageHistory.coldStartDeque.getFirst()) > 180 * 24 * 3600 * 1000L) {
                    usageHistory.coldStartDeque.pop();
                }
                while (usageHistory.coldStartDeque.size() > 500) {
                    usageHistory.coldStartDeque.pop();
                }
            }

            synchronized (lock) {
                if (usageHistory.appUsageDeque.size() > 100) {
                    while (!usageHistory.appUsageDeque.isEmpty()
                            && now - usageHistory.appUsageDeque.getFirst().startTimeMs > 180 * 24 * 3600 * 1000L) {
                        usageHistory.appUsageDeque.pop();
                    }

                    // Above 300 records the oldest ones are removed, but removal stops as soon as
                    // the oldest is under 60 days old. For example, if 350 records remain and the
                    // 40 oldest are 70 days old, 40 are removed and 310 are kept.
                    while (usageHistory.appUsageDeque.size() > 300) {
                        if (now - usageHistory.appUsageDeque.getFirst().startTimeMs < 60 * 24 * 3600 * 1000L) {
                            break;
                        }
                        usageHistory.appUsageDeque.pop();
                    }
                }
            }
            // Written back even when nothing was trimmed, so the memory data merged above reaches
            // disk before the entry is removed.
            writeHistory(pkgName, usageHistory);

            it.remove();
        }

        return true;
    }

    private void deleteHistoryFile(String pkgName) {
        String fileStr = getFilePath(pkgName);
        File file = new File(fileStr);

        if (!file.exists()) {
            return;
        }

        if (!file.delete()) {
            SmartPower.Config.Logger.log("SM_S_AppUsageN", "Delete failed. file=" + fileStr);
        }
    }

    private int getBatteryCapacity() {
        return (int) BSHelper.getCurrentBatteryCap();
    }

    /**
     * Each package has its own file named after the package; before ensureDataDir succeeds this is
     * "/" plus the name.
     */
    private String getFilePath(String pkgName) {
        return dataDir + pkgName;
    }

    /**
     * Returns the in-memory entry, creating an empty one that is put in the map so later calls add
     * to the same object.
     */
    private UsageHistory getOrCreateHistory(String pkgName) {
        UsageHistory usageHistory = usageHistories.get(pkgName);
        if (usageHistory == null) {
            usageHistory = new UsageHistory();
            usageHistories.put(pkgName, usageHistory);
        }
        return usageHistory;
    }

    /**
     * Returns level + 1 spaces: indent(0) is one space and indent(2) is three.
     */
    private String indent(int level) {
        String indented = " ";
        while (level > 0) {
            indented += " ";
            level--;
        }
        return indented;
    }

    private void registerListeners() {
        ensureDataDir();

        Context context = PowerKeeperApplication.getAppContext();

        EventsAggregator.getInstance(context).registerPackageAddedListener(handler);
        EventsAggregator.getInstance(context).registerPackageRemovedListener(handler);
    }

    private void ensureDataDir() {
        // Lives under the app's private files directory; dataDir gets a trailing slash so
        // getFilePath can append the package name.
        String appUsageRoot = context.getFilesDir().getAbsolutePath() + "/appUsage";

        File dir = new File(appUsageRoot);
        if (dir.exists()) {
            dataDir = appUsageRoot + "/";
            return;
        }

        // If mkdir fails, dataDir keeps its earlier value.
        if (dir.mkdir()) {
            dataDir = appUsageRoot + "/";
        }
    }

    /**
     * Appends the cold-start time to the in-memory history and sets its identity fields, since the
     * entry may have just been created empty.
     */
    private void recordColdStart(UsageSession session) {
        UsageHistory usageHistory = getOrCreateHistory(session.pkgName);
        usageHistory.coldStartDeque.addLast(session.startTimeMs);
        usageHistory.uid = session.uid;
        usageHistory.pkgName = session.pkgName;
    }

    /**
     * Plugging in closes the foreground session, so charging time is not counted, and unplugging
     * opens a new one with a fresh baseline. Holding this monitor keeps the nested synchronized
     * session calls in one block, since Java monitors are reentrant.
     */
    private void onChargingChanged(boolean isCharged) {
        synchronized (this) {
            if (isCharged) {
                if (foregroundInfo != null) {
                    endSession(foregroundInfo.mForegroundUid);
                }

                // 充电时清理过期记录，未清理且内存记录较多时写入文件
                if (!trimStaleRecords()) {
                    // When the trim pass was skipped, more than 20 buffered packages are saved and
                    // the map is emptied to limit memory.
                    if (usageHistories.size() > 20) {
                        saveAndClearAll();
                    }
                }
            } else {
                if (foregroundInfo != null) {
                    startSession(foregroundInfo.mForegroundUid, foregroundInfo.mForegroundPackageName, false);
                }
            }
        }
    }

    /**
     * The new info is stored first so later charging and code 0/1 events use the current app; the
     * previous uid's session is ended before the new one starts.
     */
    private void onForegroundChanged(ForegroundInfo foregroundInfo) {
        this.foregroundInfo = foregroundInfo;
        endSession(foregroundInfo.mLastForegroundUid);

        // Bit 0 of mFlags marks a cold start.
        boolean isColdStart = (this.foregroundInfo.mFlags & 1) != 0;
        startSession(this.foregroundInfo.mForegroundUid, this.foregroundInfo.mForegroundPackageName, isColdStart);
    }

    private void endCurrentSession() {
        if (foregroundInfo == null) {
            return;
        }
        endSession(foregroundInfo.mForegroundUid);
    }

    private void startCurrentSession() {
        if (foregroundInfo == null) {
            return;
        }
        startSession(foregroundInfo.mForegroundUid, foregroundInfo.mForegroundPackageName, false);
    }

    /**
     * Prints uid, totals and cold-start times on one line, then the usage records as index,
     * consumption, seconds and start time, four per line.
     */
    private void dumpHistory(UsageHistory usageHistory, PrintWriter writer) {
        if (usageHistory == null) {
            return;
        }

        writer.print(indent(1) + usageHistory.uid);
        writer.print(indent(0) + usageHistory.totalConsumption);
        writer.print(indent(0) + usageHistory.totalTimeS);
        writer.println(indent(0) + Arrays.toString(usageHistory.coldStartDeque.toArray()));

        if (usageHistory.appUsageDeque != null) {
            writer.print(indent(1) + "appUsageDeque(" + usageHistory.appUsageDeque.size() + "):");
            Iterator<AppUsage> it = usageHistory.appUsageDeque.iterator();
            int i = 0;
            while (it.hasNext()) {
                AppUsage appUsage = it.next();
                if (i % 4 == 0) {
                    writer.println();
                }
                writer.print(indent(2) + i + ":");
                writer.print(indent(0) + appUsage.consumption);
                writer.print(indent(0) + appUsage.timeS);
                writer.print(indent(0) + appUsage.startTimeMs);
                i += 1;
            }
        }
        writer.println();
    }

    /**
     * Returns the file object with memory totals, cold starts and records appended to it. If only
     * one source exists, that object is returned unchanged, so with no file the live map entry is
     * returned. Returns null when both are missing.
     */
    private UsageHistory loadMergedHistory(String pkgName) {
        UsageHistory usageHistoryInmemory = usageHistories.get(pkgName);
        UsageHistory usageHistoryInFile = readHistoryFile(pkgName);

        if (usageHistoryInmemory == null) {
            return usageHistoryInFile;
        }
        if (usageHistoryInFile == null) {
            return usageHistoryInmemory;
        }

        // 合并两个数据，用于计算排名
        usageHistoryInFile.totalTimeS += usageHistoryInmemory.totalTimeS;
        usageHistoryInFile.totalConsumption += usageHistoryInmemory.totalConsumption;
        usageHistoryInFile.coldStartDeque.addAll(usageHistoryInmemory.coldStartDeque);
        synchronized (lock) {
            usageHistoryInFile.appUsageDeque.addAll(usageHistoryInmemory.appUsageDeque);
        }

        return usageHistoryInFile;
    }

    /**
     * Reads under the same monitor as writeHistory, so a read never overlaps a write from this
     * class.
     */
    private UsageHistory readHistoryFile(String pkgName) {
        synchronized (this) {
            String file = getFilePath(pkgName);
            return (UsageHistory) BLUtils.readFile(file);
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // With no arguments, prints the in-memory map and then every file in the data directory;
        // reading the files leaves the map unchanged.
        if (args == null || args.length < 1) {
            writer.println("APP Usage(" + usageHistories.size() + "):");
            for (Iterator<String> iter = usageHistories.keySet().iterator(); iter.hasNext(); ) {
                String pkg = iter.next();
                UsageHistory usageHistory = usageHistories.get(pkg);
                writer.println(indent(0) + pkg + ":");
                dumpHistory(usageHistory, writer);
            }

            File dir = new File(dataDir);
            if (dir.exists() && dir.canRead()) {
                String[] files = dir.list();
                writer.println("APP Usage in File(" + files.length + "):");
                for (String pkg : files) {
                    UsageHistory usageHistoryInFile = readHistoryFile(pkg);
                    writer.println(indent(0) + pkg + ":");
                    dumpHistory(usageHistoryInFile, writer);
                }
            } else {
                SmartPower.Config.Logger.log("SM_S_AppUsageN", "Dir " + dataDir + " does not exist or is not readable.");
            }
        } else {
            // "-wa" forces every in-memory history to disk; other arguments do nothing.
            if (args[0].equals("-wa")) {
                // write all history to file
                flushAllEntries();
            }
        }
    }

    @Override
    public void onNotify(int what, Bundle info) {
        SmartPower.Config.Logger.log("SM_S_AppUsageN", "notify msgId=" + what);

        switch (what) {
            // 充电状态变化
            case 2:
                // The Bundle for code 2 must carry a "charging" boolean; for code 4 it must carry
                // a ForegroundInfo under "fgInfo".
                boolean isCharged = info.getBoolean("charging");
                onChargingChanged(isCharged);
                break;
            case 0:
                startCurrentSession();
                break;
            case 1:
                endCurrentSession();
                break;
            // 前台应用变化
            case 4:
                ForegroundInfo foregroundInfoData = (ForegroundInfo) info.get("fgInfo");
                onForegroundChanged(foregroundInfoData);
                break;
        }
    }

    /**
     * 计算平均每小时消耗的电量
     */
    public float getAverageConsumptionPerHour(String pkgName) {
        // 有足够统计数据的才会有计算结果
        UsageHistory usageHistory = getHistory(pkgName);
        // Returns -1 when there are fewer than 7 usage records, no data, or zero total time, which
        // also avoids a division by zero.
        if (usageHistory == null || usageHistory.appUsageDeque.size() < 7 || usageHistory.totalTimeS == 0) {
            return -1;
        }

        // The product is computed in int before the float division: 12 units over 7,200 s gives 12
        // * 3600 / 7200 = 6.0 per hour.
        return usageHistory.totalConsumption * 3600 / (float) usageHistory.totalTimeS;
    }

    /**
     * 获取总的使用记录，包括内存里的和文件的。
     */
    @Nullable
    public UsageHistory getHistory(String pkgName) {
        // Merges total time, consumption and usage records from memory into the file copy; cold
        // starts come from the file only when both sources exist. This does not change the map,
        // but with no file the live entry is returned.
        UsageHistory usageHistoryInmemory = usageHistories.get(pkgName);
        UsageHistory usageHistoryInFile = readHistoryFile(pkgName);

        if (usageHistoryInmemory == null) {
            return usageHistoryInFile;
        }
        if (usageHistoryInFile == null) {
            return usageHistoryInmemory;
        }

        // 合并两个数据，用于计算排名
        usageHistoryInFile.totalTimeS += usageHistoryInmemory.totalTimeS;
        usageHistoryInFile.totalConsumption += usageHistoryInmemory.totalConsumption;
        synchronized (lock) {
            usageHistoryInFile.appUsageDeque.addAll(usageHistoryInmemory.appUsageDeque);
        }

        return usageHistoryInFile;
    }

    /**
     * 记录一次session使用情况
     */
    public static class UsageSession {
        /**
         * Lives only in memory; it is never serialized.
         */
        String pkgName;
        int uid;
        long startTimeMs;
        int startBatteryCap;
    }

    /**
     * 记录一次session的统计数据。需要记录一个session的启动时间、耗电量、持续的时间
     */
    public static class AppUsage implements Serializable {
        /**
         * Capacity drop over the session, in the units that BSHelper.getCurrentBatteryCap returns.
         */
        int consumption;
        int timeS;
        long startTimeMs;
    }

    /**
     * 表示一个进程及相关时间的累计和最近半年的使用情况。
     */
    public static class UsageHistory implements Serializable {
        private static final long serialVersionUID = 1L;
        int uid;
        String pkgName;
        /**
         * Running sums since the history began; trimming removes records but does not reduce these
         * totals.
         */
        int totalTimeS;
        int totalConsumption;
        /**
         * Cold-start times in epoch milliseconds, oldest first.
         */
        ArrayDeque<Long> coldStartDeque = new ArrayDeque<>();
        ArrayDeque<AppUsage> appUsageDeque = new ArrayDeque<>();
    }
}
