/*
 * Runs a recurring settings upload as a one-shot job that reschedules itself.
 * scheduleSettingUploadJob cancels any pending job with the same id and schedules a persisted one
 * that needs an unmetered network. The delay is one day, or 15 minutes in thermal test mode.
 * onStartJob works on a new thread: with Wi-Fi and CTA allowed, it saves the run time, records and
 * uploads the settings, and flushes stored track info. It then cleans thermal info if collection
 * is enabled, finishes, and schedules the next run.
 */
package com.miui.powerkeeper.analysis;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Slog;

import com.miui.powerkeeper.cloudcontrol.CloudUpdateReceiver;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoCollector;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.feedbackcontrol.ThermalManager;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.NetUtils;

public class SettingUploadJobService extends JobService {
    private static String TAG = "PowerKeeper.Setting";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    /**
     * 900000 ms is 15 minutes; 86400000 ms is 24 hours.
     */
    private static final long JOB_INTERVAL = ThermalInfoUtils.isTestMode() ? 900000L : 86400000L; // one day once

    private ThermalInfoCollector mThermalInfoCollector;

    public static void scheduleSettingUploadJob(Context context) {
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (null == scheduler) {
            Slog.w(TAG, "scheduleJob(): JobScheduler not supported");
            return;
        }

        // Cancelling first keeps a single pending job, so calling this again restarts the delay
        // instead of adding a second job.
        scheduler.cancel(17495001);
        ComponentName mService = new ComponentName(context,SettingUploadJobService.class);
        // Minimum latency is used instead of a periodic job; each run schedules the next one when
        // it ends.
        JobInfo info =
                new JobInfo.Builder(17495001, mService)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setMinimumLatency(JOB_INTERVAL)
                        .setPersisted(true)
                        .build();

        // A result of 0 or less means failure; only a warning is logged and there is no retry.
        if (scheduler.schedule(info) <= 0) {
            Slog.w(
                    TAG,
                    String.format(
                            "scheduleJob failed: job id is %s", 17495001 ));
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Slog.d(TAG, "Analysis job is scheduled");

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isWifiConnected = NetUtils.isWifiConnected(getApplicationContext());
                boolean isCtaAllowed = CloudUpdateReceiver.isCtaAllowed(getApplicationContext());
                if (isWifiConnected && isCtaAllowed) {
                    SimpleSettings.Misc.putLong(getApplicationContext(),
                            "key_last_setting_update_time",
                            System.currentTimeMillis());
                    SettingRecord mSummary = new SettingRecord(getApplicationContext());
                    // startRecord must come before endRecord, because endRecord uploads only while
                    // a recording is active.
                    mSummary.startRecord();
                    mSummary.endRecord();
                    AnalyticsTrackWrapper.notifyTrackInfoList(getApplicationContext());
                } else if(DEBUG){
                    Slog.w(TAG, "circle job restricted, isWifiConnected:"+isWifiConnected+" isCtaAllowed:"+isCtaAllowed);
                }
                mThermalInfoCollector = ThermalInfoCollector.get(getApplicationContext());
                if (mThermalInfoCollector != null) {
                    if(ThermalManager.ThermalCollectorEnabled()){
                        mThermalInfoCollector.cleanThermalInfo();
                    }
                }
                // The job finishes without retry, then a new schedule puts the next run at least a
                // full interval from now.
                jobFinished(params, false);
                scheduleSettingUploadJob(getApplicationContext());
            }
        }).start();
        // True tells the system the work goes on in the thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning false means a stopped job is not retried, and the running thread is not
        // interrupted here.
        return false;
    }

}
