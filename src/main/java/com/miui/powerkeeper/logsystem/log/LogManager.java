/*
 * Drives log capture when power use turns abnormal. A battery-stats callback while idle starts the
 * PowerCheckPolicy, and the next one checks it; an abnormal result runs getLog. getLog indexes the
 * capture time and produces each one-shot log the scene selects. It then starts timed sampling
 * every 30 s for three runs and current sampling every 1 s for sixty runs, both on Timer threads.
 * mLogCatchingTask counts running samplers, and mLogging stays true until the last one ends, which
 * blocks new checks. commitCatchLog then writes the memory cache once to the common log's file,
 * and clearLog prunes old captures.
 */
package com.miui.powerkeeper.logsystem.log;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.logsystem.config.ConfigManager;
import com.miui.powerkeeper.logsystem.config.LogType;
import com.miui.powerkeeper.logsystem.config.Scene;
import com.miui.powerkeeper.logsystem.log.logcatch.FileCatch;
import com.miui.powerkeeper.logsystem.log.logcatch.IndexCatch;
import com.miui.powerkeeper.logsystem.log.logcatch.MemCache;
import com.miui.powerkeeper.logsystem.log.sampling.Clock;
import com.miui.powerkeeper.logsystem.log.sampling.CommonStaticLog;
import com.miui.powerkeeper.logsystem.log.sampling.CpuFreq;
import com.miui.powerkeeper.logsystem.log.sampling.CurrentSampling;
import com.miui.powerkeeper.logsystem.log.sampling.Interrupt;
import com.miui.powerkeeper.logsystem.log.sampling.MobileData;
import com.miui.powerkeeper.logsystem.log.sampling.NetworkMode;
import com.miui.powerkeeper.logsystem.log.sampling.SamplingCatchedLog;
import com.miui.powerkeeper.logsystem.log.sampling.Top;
import com.miui.powerkeeper.logsystem.log.sampling.WifiData;
import com.miui.powerkeeper.logsystem.log.system.CpuLog;
import com.miui.powerkeeper.logsystem.log.system.DisplayLog;
import com.miui.powerkeeper.logsystem.log.system.KernelLog;
import com.miui.powerkeeper.logsystem.log.system.PerfserviceLog;
import com.miui.powerkeeper.logsystem.log.system.SensorLog;
import com.miui.powerkeeper.logsystem.log.system.SurfaceFlingerLog;
import com.miui.powerkeeper.logsystem.policy.PowerCheckPolicy;
import com.miui.powerkeeper.logsystem.utils.LSUtils;
import com.miui.powerkeeper.tracker.TrackerManager;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LogManager {
    private static final String TAG = "LS-LogManager";

    /**
     * Log sources in the order they are produced and cleared; mCurrentSampling is also kept here,
     * while mCommonStaticLog is handled separately.
     */
    private ArrayList<LogInterface> mInterfaces = new ArrayList<LogInterface>();

    private Context mContext;

    private PowerCheckPolicy mPolicy;

    private CommonStaticLog mCommonStaticLog;

    private CurrentSampling mCurrentSampling;

    /**
     * Scene id from the last checkPower that found a scene, -1 before that; the timers and
     * dumpInterfaceLog read it too.
     */
    private int mCurrentSceneId = -1;

    public ShellCmdLogs mShellCmdLogs;

    /**
     * Milliseconds between timed sampling runs: 30 * 10 * 100 = 30000.
     */
    private static final int TIMED_SAMPLING_INTERVAL = 30 * 10 * 100; // 30s

    private static final int TIMED_SAMPLING_MAX_TIMES = 3;

    private int mTimedSamplingTimes;

    private Timer mTimedSamplingTimer;

    /**
     * 1 * 10 * 100 = 1000 ms between current samples, so sixty runs cover about a minute.
     */
    public static final int FREQ_SAMPLING_FREQ = 1 * 10 * 100; // 1s

    public static final int FREQ_SAMPLING_MAX_TIMES = 60;

    private int mFreqSamplingTimes;

    private Timer mFreqSamplingTimer;

    /**
     * Number of sampling timers still running; changed under this object's monitor and read from
     * timer threads.
     */
    private volatile int mLogCatchingTask = 0;

    /**
     * True while the policy is measuring and waiting for the next battery-stats callback to check
     * it.
     */
    private volatile boolean mWorking = false;

    /**
     * True from the start of a capture until the last sampler finishes; battery-stats callbacks
     * are dropped meanwhile.
     */
    private volatile boolean mLogging = false;

    /**
     * Guarded by this object; makes commitCatchLog write at most once per capture.
     */
    private boolean mCatchLogCommitted = false;

    /**
     * One capture time shared by all files of a capture, since paths are built from the scene id
     * and this value.
     */
    private long mLoggingStartTime;

    /**
     * Policy and sources are built eagerly; destroy releases the policy and the shell-command
     * logs.
     */
    public LogManager(Context context) {
        mContext = context;
        mPolicy = new PowerCheckPolicy(mContext);
        initInterface();
        mShellCmdLogs = new ShellCmdLogs(mContext);
    }

    private void initInterface() {
        mCommonStaticLog = new CommonStaticLog(mContext);
        mInterfaces.add(new CpuLog(mContext));
        mInterfaces.add(new DisplayLog(mContext));
        mInterfaces.add(new KernelLog(mContext));
        mInterfaces.add(new SensorLog(mContext));
        mInterfaces.add(new SurfaceFlingerLog(mContext));
        mInterfaces.add(new PerfserviceLog(mContext));
        mInterfaces.add(new Clock(mContext));
        mInterfaces.add(new Interrupt(mContext));
        mInterfaces.add(new MobileData(mContext));
        mInterfaces.add(new WifiData(mContext));
        mInterfaces.add(new NetworkMode(mContext));
        mInterfaces.add(new Top(mContext));
        mInterfaces.add(new CpuFreq(mContext));
        mCurrentSampling = new CurrentSampling(mContext);
        mInterfaces.add(mCurrentSampling);
    }

    public void destroy() {
        mPolicy.destroy();
        mShellCmdLogs.destroy();
    }

    /**
     * Runs one named source on demand: args must have exactly two entries, and args[1] is the
     * name. A source with a LOG_TYPE_MASK bit produces at once, using the last capture's scene and
     * time. A source with a sampling bit starts the timed sampler, which does nothing if one
     * already runs. A name that matches no source does nothing.
     */
    public void dumpInterfaceLog(String[] args) {
        if (args != null && args.length == 2) {
            for (LogInterface in : mInterfaces) {
                if (in.getInterfaceName().equals(args[1])) {
                    if ((in.getInterfaceLogType() & LogType.LOG_TYPE_MASK) != 0) {
                        in.produceSystemLog(mCurrentSceneId, mLoggingStartTime);
                        continue;
                    }
                    if ((in.getInterfaceLogType() & LogType.LOG_TYPE_SAMPLING_MASK) != 0) {
                        scheduleTimedSamplingTimer();
                    }
                }
            }
        }
    }

    /**
     * Stores the current scene's id before checking; returns true only if the policy reports
     * abnormal power and getLog actually starts a capture.
     */
    private boolean checkPower() {
        Log.d(TAG, "checkPower threadId:" + Thread.currentThread().getId());
        Scene scene = mPolicy.getCurrentScene();
        if (scene == null) {
            return false;
        } else {
            mCurrentSceneId = scene.getId();
        }

        boolean isPowerAbnormal = mPolicy.isPowerAbnormal(scene);
        if (isPowerAbnormal) {
            isPowerAbnormal = getLog();
        }
        Log.d(TAG, "checkPower isAbnormal = " + isPowerAbnormal);
        return isPowerAbnormal;
    }

    /**
     * Restarts the policy so a fresh measuring window begins, and marks it working so the next
     * callback checks again.
     */
    private void rescheduleWork() {
        mPolicy.stopWorking();
        mPolicy.startWorking();
        mWorking = true;
    }

    /**
     * On each battery-stats callback, an idle manager starts the policy; a working one checks
     * power, then stops the policy on an abnormal result or restarts it otherwise. During a
     * capture the callback is dropped, so checks never overlap sampling.
     */
    public void noteBatteryStatsChanged() {
        if (mLogging) {
            Log.d(TAG, "noteBatteryStatsChanged, In Logging status, discard this stats.");
            return;
        }
        if (mWorking) {
            mWorking = false;
            boolean isAbnormal = checkPower();
            if (isAbnormal) {
                mPolicy.stopWorking();
            } else {
                rescheduleWork();
            }
        } else {
            mWorking = true;
            mPolicy.startWorking();
        }
    }

    /**
     * Accepts a source only if its type shares a bit with the scene's log type, ConfigManager
     * supports the type, and the type also shares a bit with the requested mask.
     */
    private boolean isSutabileLogType(Scene scene, LogInterface logInterface, int type) {
        int bit = scene.getLogType();
        int logType = logInterface.getInterfaceLogType();
        int catchtype = logType & bit;
        if (catchtype == 0) {
            return false;
        }
        if (!ConfigManager.getInstance(mContext).isLogTypeSupport(logType)) {
            return false;
        }
        return (logType & type) != 0;
    }

    /**
     * Clears every capture older than the configured clear interval. Each source deletes its file
     * for that time, and the index entry is removed only when all sources succeeded; &= runs every
     * source even after one fails. getLog passes mCurrentSceneId, so files and index refer to the
     * same scene. The rewritten list is saved even when nothing changed.
     */
    private void clearLog(int scene) {
        String catchString = SharedPrefUtil.getInstance(mContext,
                "log_system_config").getStringValue(
                IndexCatch.getSPkey(scene), "");
        String[] times = catchString.split(";");
        long now = System.currentTimeMillis();
        for (String time : times) {
            long longTime = LSUtils.getLongValue(time);
            if ((now - longTime) >= ConfigManager.getInstance(mContext)
                    .getClearIntervalMills()) {
                // Need clear
                boolean result = true;
                for (LogInterface interface1 : mInterfaces) {
                    result &= interface1.clearSystemLog(mCurrentSceneId,
                            longTime);
                }
                if (result) {
                    catchString = IndexCatch.deleteFileIndex(catchString, time);
                }
            }
        }
        SharedPrefUtil
                .getInstance(mContext, "log_system_config")
                .save(IndexCatch.getSPkey(scene),
                        catchString);
    }

    /**
     * Starts a capture for mCurrentSceneId. It returns false when the scene is unknown, has no log
     * types, or was captured more recently than the minimum interval. The time is indexed and
     * MemCache reset before any source writes. mLogging is cleared after the one-shot logs and set
     * again only if a sampler starts.
     */
    private boolean getLog() {
        synchronized (this) {
            mCatchLogCommitted = false;
        }
        mTimedSamplingTimes = 0;
        mFreqSamplingTimes = 0;
        Scene scene = ConfigManager.getInstance(mContext).getSceneById(
                mCurrentSceneId);
        if (scene == null || scene.getLogType() <= 0) {
            return false;
        }
        // A stored timestamp of 0 or less means no earlier capture, so the interval check is
        // skipped.
        if (scene.getTimestamp(mContext) > 0
                && (System.currentTimeMillis() - scene.getTimestamp(mContext)) < ConfigManager
                .getInstance(mContext).getMinIntervelMills()) {
            Log.d(TAG, "in interval, discard!");
            return false;
        }
        // Set before any output, so battery-stats callbacks arriving during capture are dropped.
        mLogging = true;
        mLoggingStartTime = System.currentTimeMillis();
        BaseLog.setWorkingScene(scene);
        mCommonStaticLog.catchFileIndex(mCurrentSceneId, mLoggingStartTime);
        MemCache.getInstance().reset();
        Map<String, Object> params = new ArrayMap<>();
        params.put("scenario_name", scene.getName());
        params.put("avg_current", String.format(Locale.getDefault(), "%.2f", mPolicy.getAvgCurrent()));
        TrackerManager.getInstance(mContext).track(5, "log_system", params);
        mCommonStaticLog.produceSystemLog(mCurrentSceneId, mLoggingStartTime);
        boolean hasFreqSampling = false;
        boolean hasTimedSampling = false;
        for (LogInterface in : mInterfaces) {
            if (isSutabileLogType(scene, in, LogType.LOG_TYPE_MASK)) {
                in.produceSystemLog(mCurrentSceneId, mLoggingStartTime);
            }
            if (isSutabileLogType(scene, in, LogType.LOG_TYPE_SAMPLING_MASK)) {
                hasTimedSampling = true;
            }
            if (isSutabileLogType(scene, in, LogType.LOG_TYPE_F_SAMPLING_CURRENT)) {
                hasFreqSampling = true;
            }
        }
        // Pruning runs after producing, so the new capture, being recent, is kept.
        clearLog(mCurrentSceneId);
        mLogging = false;
        if (hasTimedSampling) {
            mLogging = true;
            scheduleTimedSamplingTimer();
        }
        if (hasFreqSampling) {
            mLogging = true;
            scheduleFreqSamplingTimer();
        }
        // With no sampler running, nothing else would commit, so the cache is written now.
        if (!hasTimedSampling && !hasFreqSampling) {
            commitCatchLog();
        }
        // Recorded after setup, so the minimum interval counts from this point.
        scene.setTimestamp(mContext, System.currentTimeMillis());
        return true;
    }

    /**
     * Only one timed sampler may exist: a second call returns without counting a task. The first
     * run is immediate, then one every 30 s.
     */
    private void scheduleTimedSamplingTimer() {
        synchronized (this) {
            if (mTimedSamplingTimer != null) {
                return;
            }
            mLogCatchingTask++;
            mTimedSamplingTimer = new Timer();
        }
        mTimedSamplingTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                getTimedSamplingLogs();
            }
        }, 0, TIMED_SAMPLING_INTERVAL);
    }

    /**
     * The task count is raised before the timer can run; the first sample is taken immediately,
     * then one every second.
     */
    private void scheduleFreqSamplingTimer() {
        synchronized (this) {
            mLogCatchingTask++;
        }
        mFreqSamplingTimer = new Timer();
        mFreqSamplingTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                getCurrentSamplingLogs();
            }
        }, 0, FREQ_SAMPLING_FREQ);
    }

    /**
     * Runs on the timer thread and samples each selected sampling source into the capture's files.
     * On the third run (count 0, 1, 2 reaching 3) it cancels the timer, moves the samples into
     * memory and releases its task. Whichever sampler ends last clears mLogging.
     */
    private void getTimedSamplingLogs() {
        Scene scene = ConfigManager.getInstance(mContext).getSceneById(
                mCurrentSceneId);
        if (scene == null || scene.getLogType() <= 0) {
            return;
        }
        for (LogInterface in : mInterfaces) {
            if (isSutabileLogType(scene, in, LogType.LOG_TYPE_SAMPLING_MASK)) {
                in.produceSystemLog(mCurrentSceneId, mLoggingStartTime);
            }
        }
        Log.d(TAG, "mTimedSamplingTimes = " + mTimedSamplingTimes + ", mLogging = " + mLogging + ", mLogCatchingTask = " + mLogCatchingTask);
        mTimedSamplingTimes++;
        if (mTimedSamplingTimes >= TIMED_SAMPLING_MAX_TIMES) {
            mTimedSamplingTimer.cancel();
            catchSamplingLog(scene);
            synchronized (this) {
                mTimedSamplingTimer = null;
                mLogCatchingTask--;
                if (mLogCatchingTask <= 0) {
                    mLogging = false;
                }
            }
        }
        // The flag in commitCatchLog keeps this to a single write even if both samplers see
        // mLogging false.
        if (!mLogging) {
            commitCatchLog();
        }
    }

    /**
     * Same pattern for current sampling alone: sixty runs one second apart, then the samples are
     * moved into memory and the task released.
     */
    private void getCurrentSamplingLogs() {
        Scene scene = ConfigManager.getInstance(mContext).getSceneById(
                mCurrentSceneId);
        if (scene == null || scene.getLogType() <= 0) {
            return;
        }
        mCurrentSampling.produceSystemLog(mCurrentSceneId, mLoggingStartTime);
        Log.d(TAG, "mFreqSamplingTimes = " + mFreqSamplingTimes + ", mLogging = " + mLogging + ", mLogCatchingTask = " + mLogCatchingTask);
        mFreqSamplingTimes++;
        if (mFreqSamplingTimes >= FREQ_SAMPLING_MAX_TIMES) {
            mFreqSamplingTimer.cancel();
            mCurrentSampling.catchLog();
            synchronized (this) {
                mLogCatchingTask--;
                if (mLogCatchingTask <= 0) {
                    mLogging = false;
                }
            }
        }
        if (!mLogging) {
            commitCatchLog();
        }
    }

    /**
     * Only sources implementing SamplingCatchedLog can move their samples into the memory cache;
     * others are only logged.
     */
    private void catchSamplingLog(Scene scene) {
        for (LogInterface in : mInterfaces) {
            if (isSutabileLogType(scene, in, LogType.LOG_TYPE_SAMPLING_MASK)) {
                if (in instanceof SamplingCatchedLog) {
                    ((SamplingCatchedLog) in).catchLog();
                } else {
                    Log.d(TAG, "Type not support MemCatch.");
                }
            }
        }
    }

    /**
     * Writes the memory cache into the common static log's file for this capture, so the cached
     * samples end up in that file; the flag reset in getLog makes this run once per capture.
     */
    private void commitCatchLog() {
        synchronized (this) {
            if (mCatchLogCommitted) {
                return;
            }
            mCatchLogCommitted = true;
            Log.d(TAG, "Write the catch to file: " + FileCatch.getInstance(mContext).getFilePath(mCurrentSceneId, mLoggingStartTime, mCommonStaticLog));
            MemCache.getInstance().commit(
                    FileCatch.getInstance(mContext).getFilePath(mCurrentSceneId, mLoggingStartTime, mCommonStaticLog));
        }
    }

    /**
     * Prints the indexed captures for each valid scene, numbered Time0, Time1 and so on with a
     * formatted date, then the output of each file-based source for that time. An unknown scene id
     * ends the whole dump, not just that scene.
     */
    public void dumpLog(PrintWriter pw) {
        int[] scenes = ConfigManager.getInstance(mContext).getValidSceneIds();
        IndentingPrintWriter ipw = new IndentingPrintWriter(pw, "    ");
        ipw.increaseIndent();
        for (int scene : scenes) {
            String catchString = SharedPrefUtil.getInstance(mContext, "log_system_config").getStringValue(
                    IndexCatch.getSPkey(scene), "");
            if (!LSUtils.isEmptyString(catchString)) {
                Scene currentScene = ConfigManager.getInstance(mContext).getSceneById(scene);
                if (currentScene == null) {
                    return;
                }
                pw.println("^_^^_^ Current Scene : " + currentScene.getName());
                String[] times = catchString.split(";");
                int i = 0;
                for (String time : times) {
                    ipw.println("Time" + i + " : "
                            + LSUtils.getStringDate(LSUtils.getLongValue(time)));
                    i++;
                    dumpAllTypeLogs(ipw, scene, time);
                }
            }
        }
    }

    /**
     * The common static log is printed first, since its file receives the committed memory cache.
     */
    private void dumpAllTypeLogs(PrintWriter pw, int scene, String time) {
        mCommonStaticLog.dumpSystemLog(pw, scene, time);
        for (LogInterface in : mInterfaces) {
            if (in.getLogCatchType() == MemCache.LOG_CATCH_TYPE_CATCH) {
                // Don't dump mem logs at dumpsys
            } else {
                in.dumpSystemLog(pw, scene, time);
            }
        }
    }
}
