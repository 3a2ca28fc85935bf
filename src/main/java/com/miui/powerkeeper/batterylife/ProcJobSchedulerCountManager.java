/*
 * Measures how long each app's scheduled jobs run while the app is in the foreground versus the
 * background, and rolls finished jobs into per-uid totals. Job start and stop bundles arrive
 * through an EventMonitor callback. A start creates a JobTrack keyed by uid and jobId, and a stop
 * folds that track into the uid's JobSchedulerData and then drops it. Foreground-change messages
 * from the EventsAggregator run on the background thread's looper and move running tracks between
 * the two states, adding up the time spent in each. One static lock guards the maps in the
 * callback, the handler and resetAllData, but dump, sortDataToList and destroy read or clear them
 * without it.
 */
package com.miui.powerkeeper.batterylife;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseArrayMap;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.DeviceIdlePolicyHelper;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.data.JobSchedulerData;
import com.miui.powerkeeper.batterylife.data.JobTrack;
import com.miui.powerkeeper.event.EventMonitor;
import com.miui.powerkeeper.event.EventsAggregator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miui.process.ForegroundInfo;

public class ProcJobSchedulerCountManager extends Handler {
    public static final String TAG = "ProcJobSchedulerCountManager";
    /**
     * Evaluated once per instance, so changing the log level later has no effect on an existing
     * manager.
     */
    private final boolean DBG_JOB_COUNT = Log.isLoggable("power.batterylife_job", Log.DEBUG);
    private Context mContext;
    /**
     * Keyed by uid, this holds one running aggregate per app; entries stay until resetAllData or
     * destroy clears them.
     */
    private final SparseArray<JobSchedulerData> mJobSchedulerDataMap = new SparseArray<JobSchedulerData>();
    /**
     * Keyed by uid and then jobId, this holds only jobs that have started but not yet stopped or
     * been pruned.
     */
    private final SparseArrayMap<Integer, JobTrack> mJobTrackMap = new SparseArrayMap<>();
    /**
     * These three are written under the lock in handleMessage and read by the job callback, which
     * may run on another thread.
     */
    private volatile ForegroundInfo mCurrentFgInfo = null;
    private volatile int mCurrentUid = 0;
    private volatile int mLastForegroundUid = 0;
    /**
     * 8 × 3,600,000 = 28,800,000 ms, or eight hours; jobs at least this old are left out of the
     * totals and are pruned by resetAllData.
     */
    private static final long THRESHOLD_TIME = 8 * 3600_000L;
    private static final int FG = 1;
    private static final int BG = 2;
    /**
     * The lock is static, so every instance of this class shares it.
     */
    private static final Object lock = new Object();

    public ProcJobSchedulerCountManager(Context context) {
        // Binding to the shared background looper makes handleMessage run there rather than on the
        // creating thread.
        super(BackgroundThread.get().getLooper());
        mContext = context;
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            // If the aggregator is null, no foreground messages arrive, mCurrentUid stays 0, and
            // new jobs are recorded as background unless their uid is 0.
            eventsAggregator.registerForForegroundInfo(this);
        }
        // This event delivers job start and stop bundles to eventCallback.
        EventMonitor.getInstance().registerCallback(EventMonitor.RESOURCE_ID_JOBSCHEDULER_TRIGGER, eventCallback);
    }

    /**
     * Undoes both registrations and drops all tracked and aggregated data.
     */
    void destroy() {
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.unregisterForForegroundInfo(this);
        }
        EventMonitor.getInstance().unregisterCallback(EventMonitor.RESOURCE_ID_JOBSCHEDULER_TRIGGER, eventCallback);
        mJobSchedulerDataMap.clear();
        mJobTrackMap.clear();
    }

    public String dump() {
        StringBuilder strinBuilder = new StringBuilder();
        strinBuilder.append("-----------JobSchedulerDataMap-------------").append('\n');
        for (int i = 0; i < mJobSchedulerDataMap.size(); i++) {
            strinBuilder.append(mJobSchedulerDataMap.valueAt(i).toString()).append('\n');
        }
        strinBuilder.append("-----------JobTrackMap-------------").append('\n');
        for (int i = 0; i < mJobTrackMap.numMaps(); i++) {
            for (int j = 0; j < mJobTrackMap.numElementsForKeyAt(i); j++) {
                strinBuilder.append(mJobTrackMap.valueAt(i, j).toString()).append('\n');
            }
        }
        return strinBuilder.toString();
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message type is ignored.
        if (msg.what != EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE) {
            return;
        }
        synchronized (lock) {
            mCurrentFgInfo = (ForegroundInfo) msg.obj;
            // A null info returns early, but the uids from the previous message are kept, so job
            // tracking keeps using them.
            if (mCurrentFgInfo == null) {
                return;
            }
            mCurrentUid = mCurrentFgInfo.mForegroundUid;
            mLastForegroundUid = mCurrentFgInfo.mLastForegroundUid;
            if (DBG_JOB_COUNT) {
                Log.d(TAG, "foreground change mCurrentFgInfo = " + mCurrentFgInfo.toString());
            }
            // Intervals use elapsedRealtime, which is comparable with job start times only if the
            // event's "elapsedRealtime" value is on the same clock.
            long curTime = SystemClock.elapsedRealtime();
            for (int i = 0; i < mJobTrackMap.numMaps(); i++) {
                int key = mJobTrackMap.keyAt(i);
                // Only the tracks of the new foreground uid and the previous foreground uid
                // change; tracks of every other uid are left untouched.
                if (key == mCurrentUid) {
                    for (int j = 0; j < mJobTrackMap.numElementsForKeyAt(i); j++) {
                        JobTrack jobTrack = mJobTrackMap.valueAt(i, j);
                        if (DBG_JOB_COUNT) {
                            Log.d(TAG, "foreground change fg before jobTrack = " + jobTrack.toString());
                        }
                        int lastStatus = jobTrack.getLastStatus();
                        if (lastStatus == BG) {
                            jobTrack.setLastStatus(FG);
                            // A last-update time of 0 means the track has never switched, so the
                            // interval is counted from the job's start. For example, a start at
                            // 1,000 and a foreground switch at 5,000 add 4,000 ms to bgTime and
                            // set the last update to 5,000.
                            long lastUpdateTime = (jobTrack.getLastUpdateTime() == 0) ? jobTrack.getStartTime() : jobTrack.getLastUpdateTime();
                            jobTrack.setBgTime(jobTrack.getBgTime() + (curTime - lastUpdateTime));
                            jobTrack.setLastUpdateTime(curTime);
                            if (DBG_JOB_COUNT) {
                                Log.d(TAG, "foreground change fg after jobTrack = " + jobTrack.toString());
                            }
                        }
                    }
                } else if (key == mLastForegroundUid) {
                    for (int j = 0; j < mJobTrackMap.numElementsForKeyAt(i); j++) {
                        JobTrack jobTrack = mJobTrackMap.valueAt(i, j);
                        if (DBG_JOB_COUNT) {
                            Log.d(TAG, "foreground change bg before jobTrack = " + jobTrack.toString());
                        }
                        int lastStatus = jobTrack.getLastStatus();
                        // This mirrors the foreground case: the time since the last switch or the
                        // start is charged as foreground time.
                        if (lastStatus == FG) {
                            jobTrack.setLastStatus(BG);
                            long lastUpdateTime = (jobTrack.getLastUpdateTime() == 0) ? jobTrack.getStartTime() : jobTrack.getLastUpdateTime();
                            jobTrack.setFgTime(jobTrack.getFgTime() + (curTime - lastUpdateTime));
                            jobTrack.setLastUpdateTime(curTime);
                            if (DBG_JOB_COUNT) {
                                Log.d(TAG, "foreground change bg after jobTrack = " + jobTrack.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    private EventMonitor.EventCallback eventCallback = new EventMonitor.EventCallback() {

        @Override
        public void notifyEvent(int event, Bundle bundle) {
            if (bundle == null) {
                if (DBG_JOB_COUNT) {
                    Log.d(TAG, "EventMonitor.RESOURCE_ID_JOBSCHEDULER_TRIGGER bundle = null");
                }
                return;
            }
            synchronized (lock) {
                String pkgName = bundle.getString("sourcePkg");
                int jobId = bundle.getInt("jobId");
                int uid = bundle.getInt("sourceUid");
                int status = bundle.getInt("status");
                long onTime = bundle.getLong("elapsedRealtime");
                JobSchedulerData jobSchedulerData = null;
                // status 1: job started, status 0: job stopped
                if (status == 1) {
                    if (DBG_JOB_COUNT) {
                        Log.d(TAG, "Job start pkgName = " + pkgName);
                    }
                    // The job's first state depends on whether its uid is in the foreground at
                    // start, and the charging flag is captured only at this moment.
                    JobTrack jobTrack = new JobTrack(jobId, uid, uid == mCurrentUid ? FG : BG, onTime, PowerKeeperManager.getInstance().isCharging());
                    mJobTrackMap.add(uid, jobId, jobTrack);
                } else if (status == 0) {
                    JobTrack jobTrack = mJobTrackMap.get(uid, jobId);
                    // A stop with no recorded start, for example after destroy or pruning, is
                    // ignored.
                    if (jobTrack == null) {
                        return;
                    }
                    jobSchedulerData = mJobSchedulerDataMap.get(uid);
                    if (jobSchedulerData == null) {
                        jobSchedulerData = new JobSchedulerData(pkgName, uid);
                    }
                    if (DBG_JOB_COUNT) {
                        Log.d(TAG, "Job process jobSchedulerData = " + jobSchedulerData.toString());
                    }
                    long curTime = SystemClock.elapsedRealtime();
                    // Both times being zero means the job never crossed a foreground change, so
                    // its whole run is charged to its starting state. For example, a background
                    // job started at 10,000 and stopped at 70,000 while not charging at start adds
                    // 1 to the background count and 60,000 ms to background time, and the same to
                    // the uncharged count and time.
                    if (jobTrack.getBgTime() == 0 && jobTrack.getFgTime() == 0) {
                        long curDiffTime = curTime - jobTrack.getStartTime();
                        // Jobs of eight hours or more add nothing here, but they are still stored
                        // and removed from tracking below.
                        if (curDiffTime < THRESHOLD_TIME) {
                            int lastStatus = jobTrack.getLastStatus();
                            switch(lastStatus) {
                                case FG:
                                    jobSchedulerData.setForegroundCount(jobSchedulerData.getForegroundCount() + 1);
                                    jobSchedulerData.setForegroundAllTime(jobSchedulerData.getForegroundAllTime() + curDiffTime);
                                    break;
                                case BG:
                                    jobSchedulerData.setBackgroundCount(jobSchedulerData.getBackgroundCount() + 1);
                                    jobSchedulerData.setBackgroundAllTime(jobSchedulerData.getBackgroundAllTime() + curDiffTime);
                                    if (!jobTrack.getOnCharge()) {
                                        jobSchedulerData.setBackgroundUnChargeCount(jobSchedulerData.getBackgroundUnChargeCount() + 1);
                                        jobSchedulerData.setBackgroundUnChargeAllTime(jobSchedulerData.getBackgroundUnChargeAllTime() + curDiffTime);
                                    }
                            }
                        }
                    } else if (jobTrack.getBgTime() > 0 || jobTrack.getFgTime() > 0) {
                        // This closes the last open interval, charging it by whether the uid is in
                        // the foreground now.
                        if (mCurrentUid == uid) {
                            long lastUpdateTime = (jobTrack.getLastUpdateTime() == 0) ? jobTrack.getStartTime() : jobTrack.getLastUpdateTime();
                            jobTrack.setFgTime(jobTrack.getFgTime() + (curTime - lastUpdateTime));
                            jobTrack.setLastUpdateTime(curTime);
                        } else {
                            long lastUpdateTime = (jobTrack.getLastUpdateTime() == 0) ? jobTrack.getStartTime() : jobTrack.getLastUpdateTime();
                            jobTrack.setBgTime(jobTrack.getBgTime() + (curTime - lastUpdateTime));
                            jobTrack.setLastUpdateTime(curTime);
                        }
                        long curDiffTime = curTime - jobTrack.getStartTime();
                        if (curDiffTime < THRESHOLD_TIME) {
                            // a job that switched state is counted where it spent at least 90% of its run time
                            if (jobTrack.getFgTime() / (float) curDiffTime >= 0.9) {
                                jobSchedulerData.setForegroundCount(jobSchedulerData.getForegroundCount() + 1);
                                jobSchedulerData.setForegroundAllTime(jobSchedulerData.getForegroundAllTime() + jobTrack.getFgTime());
                                jobSchedulerData.setBackgroundSwitchSwitchCount(jobSchedulerData.getBackgroundSwitchSwitchCount() + 1);
                            }
                            if (jobTrack.getBgTime() / (float) curDiffTime >= 0.9) {
                                jobSchedulerData.setBackgroundCount(jobSchedulerData.getBackgroundCount() + 1);
                                jobSchedulerData.setBackgroundAllTime(jobSchedulerData.getBackgroundAllTime() + jobTrack.getBgTime());
                                jobSchedulerData.setBackgroundSwitchSwitchCount(jobSchedulerData.getBackgroundSwitchSwitchCount() + 1);
                                if (!jobTrack.getOnCharge()) {
                                    jobSchedulerData.setBackgroundUnChargeCount(jobSchedulerData.getBackgroundUnChargeCount() + 1);
                                    jobSchedulerData.setBackgroundUnChargeAllTime(jobSchedulerData.getBackgroundUnChargeAllTime() + jobTrack.getBgTime());
                                }
                            }
                        }
                    }
                    // The whitelist flag is refreshed from DeviceIdlePolicyHelper on every stop,
                    // so it reflects the most recent check.
                    jobSchedulerData.setWhitelistApp(DeviceIdlePolicyHelper.getInstance(mContext).isWhitelistApp(pkgName));
                    if (DBG_JOB_COUNT) {
                        Log.d(TAG, "Job stop jobSchedulerData = " + jobSchedulerData.toString());
                    }
                    // The aggregate is stored even when the threshold skipped all counting; the
                    // package name set when the entry was first created is kept.
                    mJobSchedulerDataMap.put(uid, jobSchedulerData);
                    mJobTrackMap.delete(uid, jobId);
                }
            }
        }
    };

    /**
     * Drops every aggregate but keeps running jobs younger than THRESHOLD_TIME, so their later
     * stops are still counted; older tracks are discarded.
     */
    public void resetAllData() {
        synchronized (lock) {
            mJobSchedulerDataMap.clear();
            // iterate backwards so that deletions do not shift unvisited entries
            for (int i = mJobTrackMap.numMaps() - 1; i >= 0; i--) {
                for (int j = mJobTrackMap.numElementsForKeyAt(i) - 1; j >= 0; j--) {
                    int key = mJobTrackMap.keyAt(i);
                    JobTrack jobTrack = mJobTrackMap.valueAt(i, j);
                    int jobId = mJobTrackMap.keyAt(i, j);
                    long curTime = SystemClock.elapsedRealtime();
                    if (curTime - jobTrack.getStartTime() >= THRESHOLD_TIME) {
                        mJobTrackMap.delete(key, jobId);
                    }
                }
            }
        }
    }

    /**
     * Copies the aggregates and sorts them by JobSchedulerData's natural ordering; the map is read
     * without taking the lock.
     */
    public List<JobSchedulerData> sortDataToList() {
        List<JobSchedulerData> data = new ArrayList<>();
        for (int i = 0; i < mJobSchedulerDataMap.size(); i++) {
            data.add(mJobSchedulerDataMap.valueAt(i));
        }
        Collections.sort(data);
        return data;
    }
}
