/*
 * Each run does its work on PowerKeeperManager's handler rather than the calling thread. The chain
 * of runs continues only because every run schedules the next one through InferAppBucketManager.
 */
package com.miui.powerkeeper.bucket;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.Constant;
import com.xiaomi.joyose.JoyoseManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Periodically queries the UsageEvents of a given time interval, collects the
 * apps moved to foreground and asks Joyose to predict their bucket levels.
 */
public class InferAppBucketJob extends JobService {
    private static String TAG = InferAppBucketJob.class.getSimpleName();

    /**
     * Returning false below tells JobScheduler the job is already complete; the posted work then
     * runs on the handler on its own.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // run job in handler thread
        PowerKeeperManager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                final Context context = PowerKeeperApplication.getContext();
                // Relies on InferAppBucketManager.init() having created the singleton, since
                // getInstance() returns null otherwise.
                final  InferAppBucketManager inferAppBucketManager = InferAppBucketManager.getInstance();

                UsageStatsManager usageStatsManager =
                                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long now = System.currentTimeMillis();
                // The window ends now and reaches back getStatsTimeInterval(), which is four days
                // unless the cloud config sets another number of minutes.
                UsageEvents usageEvents = usageStatsManager.queryEvents(now -
                                    inferAppBucketManager.getStatsTimeInterval(context), now);
                // One Event object is reused, because getNextEvent() fills it in place.
                UsageEvents.Event event = new UsageEvents.Event();
                // The set drops duplicates, so an app opened many times is sent only once.
                HashSet<String> predictPkgs = new HashSet<String>(50);
                while (usageEvents.getNextEvent(event)) {
                    if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        continue;
                    }
                    // System-uid packages are skipped here and again when results come back.
                    if (inferAppBucketManager.isUid1000Pkg(event.getPackageName())) {
                        continue;
                    }
                    predictPkgs.add(event.getPackageName());
                }
                if (Constant.DEBUG) {
                    Log.d(TAG, "onStartJob predict pkgs=:" + predictPkgs);
                }
                if (!predictPkgs.isEmpty()) {
                    JoyoseManager.predictAppsBucketLevel(new ArrayList<String>(predictPkgs), 0);
                }
                // Passing false means the system does not retry. scheduleNextJob() below does the
                // rescheduling and does nothing if the feature was disabled meanwhile.
                jobFinished(params, false);

                // schedule next job
                inferAppBucketManager.scheduleNextJob();
            }
        });

        return false;
    }

    /**
     * Returning false asks JobScheduler not to reschedule the stopped run.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if (Constant.DEBUG) {
            Log.d(TAG, "onStopJob");
        }
        return false;
    }
}
