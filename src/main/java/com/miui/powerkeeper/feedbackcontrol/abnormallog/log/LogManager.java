package com.miui.powerkeeper.feedbackcontrol.abnormallog.log;

import android.content.Context;
import android.os.HandlerThread;

import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.AppInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.BatteryInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.BluetoothInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.CpuInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.GpsInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.LogCollector;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.NetworkInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.ScreenInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.SensorInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.TempInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.Timestamp;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body.TorchInfo;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.log.head.SceneManager;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.storage.Cache;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.LogPrinter;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.PublicSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the collectors on a single background thread. It takes a sample every 30 s while working,
 * and on stop it takes a final sample and commits the cache.
 */
public class LogManager {
    private static final String TAG = "ThermalLogManager";

    private final Context mContext;
    private final LogPrinter mLog;
    private final Cache mCache;
    private final PublicSpace mPublicSpace;

    private ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    private SceneManager mSceneManager;
    private RunnableScheduledFuture<?> mScheduledFuture;
    private boolean mIsWorking = false;
    private int mDivertPeriod = 30;
    private int mInitialDelay = 0;
    private boolean mIsCollectAllInfo;
    private final List<LogCollector> mLogCollectors = new ArrayList<>();
    private long mLastStopTime = 0;

    /**
     * One sample runs every collector in list order, then closes the cache entry with add().
     */
    private final Runnable mCollectRunnable = new Runnable() {
        @Override
        public void run() {
            mPublicSpace.collectAllInfo(mIsCollectAllInfo);
            mLogCollectors.forEach(LogCollector::collect);
            mCache.add();
        }
    };


    public LogManager(Context context) {
        mContext = context;
        mLog = LogPrinter.getLogPrinter();
        mCache = Cache.getCache();
        mPublicSpace = PublicSpace.getInstance();
    }

    private void onCollectStart() {
        mIsCollectAllInfo = true;
        // This run is queued with the all-info flag set. The caller queues the clearing of the
        // flag behind it, so this run takes the full-info sample and the periodic task does not.
        mScheduledThreadPoolExecutor.execute(mCollectRunnable);
    }

    private void onCollectStop() {
        mIsCollectAllInfo = true;
        // The single executor thread runs this after any sample already in progress, so the final
        // sample and the commit come last.
        mScheduledThreadPoolExecutor.execute(() -> {
            mCollectRunnable.run();
            mSceneManager.stopWork();
            mCache.commit();
            // The gap between this stop and the previous one becomes the new minimum interval;
            // stops 600000 ms apart set 600000. The first stop has no previous one and sets 0.
            mPublicSpace.setCollectInfoMinInterval(
                    mLastStopTime == 0 ? 0 : System.currentTimeMillis() - mLastStopTime);
            mLastStopTime = System.currentTimeMillis();
            // This is cleared only here, on the executor thread, so starts are refused until the
            // commit has finished.
            mIsWorking = false;
        });
    }

    public void destroy() {
        mLog.d(TAG, "destroy");
        stopCollectInformation();
        mSceneManager.destroy();
    }

    /**
     * Order matters: CpuInfo sets the continue flag that AppInfo, BatteryInfo, BluetoothInfo and
     * NetworkInfo check. Calling this twice without stop() adds every collector twice.
     */
    public void init() {
        mLog.d(TAG, "log manager init");
        mLogCollectors.add(new Timestamp(mContext));
        mLogCollectors.add(new CpuInfo(mContext));
        mLogCollectors.add(new AppInfo(mContext));
        mLogCollectors.add(new BatteryInfo(mContext));
        mLogCollectors.add(new BluetoothInfo(mContext));
        mLogCollectors.add(new GpsInfo(mContext));
        mLogCollectors.add(new NetworkInfo(mContext));
        mLogCollectors.add(new ScreenInfo(mContext));
        mLogCollectors.add(new SensorInfo(mContext));
        mLogCollectors.add(new TempInfo(mContext));
        mLogCollectors.add(new TorchInfo(mContext));
    }

    /**
     * Must run before startCollectInformation, stopCollectInformation or destroy, because they use
     * the executor and scene manager created here.
     */
    public void start() {
        mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        // The scene manager quits its looper when destroyed, so it gets a thread of its own.
        HandlerThread sceneThread = new HandlerThread(TAG);
        sceneThread.start();
        mSceneManager = new SceneManager(sceneThread.getLooper());
        init();
    }

    public void startCollectInformation() {
        mLog.d(TAG, "start collect information");
        if (mIsWorking) {
            return;
        }
        // Refuses to start until at least the minimum interval from PublicSpace has passed since
        // the last stop.
        if (System.currentTimeMillis() - mLastStopTime < mPublicSpace.getCollectInfoMinInterval()) {
            return;
        }
        mLog.d(TAG, "logManager start work");
        mSceneManager.startWork();
        onCollectStart();
        mScheduledThreadPoolExecutor.execute(() -> mIsCollectAllInfo = false);
        // With an initial delay of 0 the periodic task also runs at once, so one start gives two
        // samples back to back.
        mScheduledFuture = (RunnableScheduledFuture<?>) mScheduledThreadPoolExecutor
                .scheduleAtFixedRate(mCollectRunnable, mInitialDelay, mDivertPeriod, TimeUnit.SECONDS);
        mIsWorking = true;
    }

    public void stop() {
        stopCollectInformation();
        // The queued final sample and commit still use the scene manager and the collectors, so
        // they finish before those go.
        mScheduledThreadPoolExecutor.shutdown();
        try {
            mScheduledThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mSceneManager.destroy();
        mSceneManager = null;
        // After stop(), start() must be called again, which rebuilds the executor, the scene
        // manager and the collector list.
        mLogCollectors.clear();
    }

    public void stopCollectInformation() {
        mLog.d(TAG, "stop collect information");
        if (!mIsWorking) {
            return;
        }
        mLog.d(TAG, "logManager stop work");
        // Cancels the periodic task, so that a sample that is already running still finishes but
        // does not queue it again, and takes it out of the queue.
        mScheduledFuture.cancel(false);
        mScheduledThreadPoolExecutor.remove(mScheduledFuture);
        onCollectStop();
    }
}
