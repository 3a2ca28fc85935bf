/*
 * The power checker's boot start schedules the daily settings job, and the test checks that the
 * job requires an unmetered network. The job is then run by hand three times. Without Wi-Fi it
 * records nothing. With Wi-Fi it records one event. After consent is withdrawn on a CTA build, the
 * pending events are dropped and nothing more is recorded. The tracker's recorded list is the
 * measure throughout.
 */
package com.miui.powerkeeper.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.powerchecker.PowerCheckerService;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class SettingUploadJobTest {

    @After
    public void tearDown() {
        // The test sets this static flag, and it would otherwise carry over into later tests.
        miui.os.Build.IS_CTA_BUILD = false;
    }

    /** Runs the job as JobScheduler would and waits for it to finish. */
    private static void runJob() throws Exception {
        // The job is started with null parameters. It is then polled for up to 100 rounds of 50
        // ms, about 5 s, because it finishes off the test thread.
        SettingUploadJobService job = Robolectric.buildService(SettingUploadJobService.class).create().get();
        job.onStartJob(null);
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void settingsAreRecordedOnlyOnWifiWithConsent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        com.miui.powerkeeper.CoreTestSupport.startAfresh(context);

        // the power checker schedules the daily job when the phone has booted
        Robolectric.buildService(PowerCheckerService.class, new Intent(Intent.ACTION_BOOT_COMPLETED))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The job is looked up by its fixed id, and the boot start must have scheduled it.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(17495001);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

        // the cloud allows the settings upload (analytics bit 8)
        SharedPrefUtil.getInstance(context).setStringValue("analytics_upload_params", "1110110010000000");
        Tracker tracker = Analytics.getInstance(context).getTracker("powerkeeper_setting");
        // The count is taken as a baseline, since the tracker may already hold entries from the
        // start-up.
        int sent = tracker.mTracked.size();

        runJob();
        assertEquals("no Wi-Fi", sent, tracker.mTracked.size());

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as Wi-Fi, so the next run finds the condition it needs.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        runJob();
        // Exactly one event is added by the Wi-Fi run.
        assertEquals(sent + 1, tracker.mTracked.size());

        // withdrawing consent on a CTA build drops what was not sent yet, and nothing more is recorded
        miui.os.Build.IS_CTA_BUILD = true;
        // A value of 0 under privacy_status_ followed by the package name withdraws consent. The
        // change is handled on PowerKeeperManager's thread, which is idled next.
        Settings.Secure.putInt(context.getContentResolver(), "privacy_status_" + context.getPackageName(), 0);
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        // Entries recorded earlier but not yet sent are cleared.
        assertEquals(0, tracker.mTracked.size());
        runJob();
        assertEquals(0, tracker.mTracked.size());
    }
}
