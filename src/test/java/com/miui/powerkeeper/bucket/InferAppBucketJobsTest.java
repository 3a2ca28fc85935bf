/*
 * Checks with Robolectric that switching on the infer_app_bucket setting and initialising
 * InferAppBucketManager leaves job 17495003 pending. Running that job should send the recently
 * foregrounded packages to JoyoseManager as a prediction request. A prediction-result broadcast
 * should then set a standby bucket for each predicted package. Control passes from the job through
 * the PowerKeeperManager handler out to Joyose, then back through the main looper when the result
 * broadcast arrives.
 */
package com.miui.powerkeeper.bucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;

import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.millet.ShadowStaticWallpaper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.xiaomi.joyose.JoyoseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;
import java.util.HashMap;

/** Bucket inference, started as the manager starts it at boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStaticWallpaper.class)
public class InferAppBucketJobsTest extends ManagerJobsBase {

    /** The job asks Joyose about the apps used, and its predicted levels set the buckets. */
    @Test
    public void predictedLevelsSetStandbyBuckets() {
        startApp();
        // Written before init, because the assertion right after expects init to have already
        // scheduled job 17495003.
        SimpleSettings.Misc.putBoolean(mApp, "infer_app_bucket", true);
        InferAppBucketManager.init(mApp);
        JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(17495003);
        assertNotNull(job);

        UsageStatsManager usage = mApp.getSystemService(UsageStatsManager.class);
        // A single foreground event one second old gives the job exactly one used package. The
        // last prediction request must therefore be that one-element list.
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage("com.example.news").setTimeStamp(System.currentTimeMillis() - 1000)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        InferAppBucketJob service = Robolectric.buildService(InferAppBucketJob.class).create().get();
        // The job is started with null parameters. The request only appears once the
        // PowerKeeperManager handler's looper has been idled.
        service.onStartJob(null);
        shadowOf(PowerKeeperManager.getHandler().getLooper()).idle();
        assertEquals(Collections.singletonList("com.example.news"),
                JoyoseManager.sPredictRequests.get(JoyoseManager.sPredictRequests.size() - 1));

        // Joyose answers with a level per package: level 4 is the rare bucket, "android" is left alone.
        HashMap<String, Integer> result = new HashMap<>();
        result.put("com.example.news", 4);
        result.put("android", 1);
        mApp.sendBroadcast(new Intent("miui.intent.action.APP_LIST_PREDICT_RESULT")
                .putExtra("predict_result", result));
        // The result broadcast is delivered on the main looper, so that looper is idled before the
        // buckets are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UsageStatsManager.STANDBY_BUCKET_RARE, usage.getAppStandbyBucket("com.example.news"));
        // The package given level 1 is expected to stay in the active bucket, untouched by the
        // prediction.
        assertEquals(UsageStatsManager.STANDBY_BUCKET_ACTIVE, usage.getAppStandbyBucket("android"));
    }
}
