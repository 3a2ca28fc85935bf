/*
 * Starts a forced cloud sync and keeps the cloud update job scheduled, driven by broadcasts. On
 * update_profile, it runs the sync on the shared background thread only when the user has given
 * consent. It schedules the job on update_profile whether or not consent was given, and on boot
 * completed it only schedules the job. It ignores any other action.
 */
package com.miui.powerkeeper.cloudcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.utils.Utils;

/**
 * Starts the cloud update on update_profile (CloudInfoActivity, MiPushMessageReceiver) and
 * keeps CloudUpdateJobService scheduled from boot on.
 */
public class CloudUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "CloudUpdateReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive " + action);
        if (Constants.UPDATE_PROFILE.equals(action)) {
            if (isCtaAllowed(context)) {
                // goAsync keeps the broadcast pending after onReceive returns, so the sync can run
                // off the main thread; the posted task must call finish() once it is done, or the
                // broadcast stays open.
                final PendingResult result = goAsync();
                BackgroundThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // true forces every updater to fetch the newest data, whatever it already
                        // holds.
                        LocalUpdateUtils.startCloudSyncData(context, true);
                        result.finish();
                    }
                });
            }
            // Scheduling sits outside the consent check, so the job stays scheduled even while
            // consent is withheld.
            CloudUpdateJobService.scheduleCloudUpdateJob(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            CloudUpdateJobService.scheduleCloudUpdateJob(context);
        }
    }

    public static boolean isCtaAllowed(Context context) {
        // The one-argument form always logs the consent result.
        return isCtaAllowed(context, true);
    }

    /**
     * The user's CTA (privacy) consent to network use; always given outside CTA builds.
     */
    public static boolean isCtaAllowed(Context context, boolean log) {
        boolean allowed = Utils.isCloudControlAllowed(context);
        if (log) {
            Log.i(TAG, "isCtaAllowed: " + allowed);
        }
        return allowed;
    }
}
