/*
 * Schedules and runs a periodic cloud configuration sync through JobScheduler under one fixed job
 * id. scheduleCloudUpdateJob chooses the delay: a random delay of up to two hours after an OTA,
 * two hours before any successful sync, otherwise one day. scheduleJob replaces the pending job
 * with that id and persists it. Once a sync has succeeded, it also requires an unmetered network.
 * onStartJob checks connectivity and the CTA permission on a new thread, syncs if allowed,
 * finishes the job and schedules the next one, so every run chains to the next whether or not it
 * synced.
 */
package com.miui.powerkeeper.cloudcontrol;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Slog;

import com.miui.powerkeeper.utils.NetUtils;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.Utils;

public class CloudUpdateJobService extends JobService {
    private static String TAG = "PowerKeeper.CloudControl";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    public static void scheduleCloudUpdateJob(Context context) {
        long updateTime;
        if (LocalUpdateUtils.isOtaUpgrade(context)) {
            // random delay of up to two hours after an OTA
            updateTime = (long) (7.2E06 * Math.random());
            if (DEBUG) {
                Log.i(TAG, "ota delay time:" + updateTime);
            }
        } else if (LocalUpdateUtils.hasSuccessfulCloudSync(context) == false) {
            updateTime = 7200000L;
        } else {
            updateTime = 86400000L;
        }
        scheduleJob(context, updateTime);
    }

    public static boolean scheduleJob(Context context, long updateTime) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            Slog.w(TAG, "scheduleJob(): JobScheduler not supported");
            return false;
        }
        // Removes the pending job with the same id so the newly computed delay takes effect.
        jobScheduler.cancel(17495000);
        ComponentName service = new ComponentName(context, CloudUpdateJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(17495000, service)
                .setMinimumLatency(updateTime)
                .setPersisted(true);
        // Before the first successful sync no network type is required, so the job may fire
        // without any network and the run-time check in onStartJob decides.
        if (LocalUpdateUtils.hasSuccessfulCloudSync(context)) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        }
        JobInfo job = builder.build();
        int result = jobScheduler.schedule(job);
        // schedule returns 1 on success and 0 on failure, so any non-positive result is treated as
        // failure.
        if (result <= 0) {
            Slog.w(TAG, String.format("scheduleJob failed: job id is %s", Integer.valueOf(17495000)));
            return false;
        }
        return true;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Slog.d(TAG, "circle job is scheduled");
        PowerLog.recordKey("job start");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isWifiConnected = NetUtils.isWifiConnected(getApplicationContext());
                boolean isCtaAllowed = CloudUpdateReceiver.isCtaAllowed(getApplicationContext());
                boolean isNetConnected = NetUtils.isNetConnected(getApplicationContext());
                boolean hasSuccessfulCloudSync = LocalUpdateUtils.hasSuccessfulCloudSync(getApplicationContext());
                // Running requires the CTA permission in every case, plus Wi-Fi after a successful
                // sync or any network before one. Example: already synced but only on mobile data,
                // the job is restricted and only rescheduled.
                if ((hasSuccessfulCloudSync && !isWifiConnected) || !isCtaAllowed ||
                        (!hasSuccessfulCloudSync && !isNetConnected)) {
                    if (DEBUG) {
                        Log.w(TAG, "circle job restricted, isWifiConnected:" + isWifiConnected +
                                " hasSync:" + hasSuccessfulCloudSync + " isCtaAllowed:" + isCtaAllowed + " isNetConnected:" + isNetConnected);
                    }
                    PowerLog.recordKey("job failed for W=" + isWifiConnected + " N=" + isNetConnected + " C=" + isCtaAllowed + " H=" + hasSuccessfulCloudSync);
                } else {
                    PowerLog.recordKey("job success");
                    boolean isOtaUpgrade = LocalUpdateUtils.isOtaUpgrade(Utils.APP_CONTEXT);
                    LocalUpdateUtils.startCloudSyncData(getApplicationContext(), isOtaUpgrade);
                    LocalUpdateUtils.setLastBuildVersion(getApplicationContext());
                }
                // Passing false asks JobScheduler not to retry; the next run is scheduled by hand
                // on the following line with a freshly computed delay.
                jobFinished(params, false);
                scheduleCloudUpdateJob(getApplicationContext());
            }
        });
        thread.start();
        // Returning true keeps the job active until jobFinished is called from the worker thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false requests no retry when the system stops the job.
        return false;
    }
}
