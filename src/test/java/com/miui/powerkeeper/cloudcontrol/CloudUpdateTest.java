/*
 * Exercises several cloud configuration paths against a LocalCloudServer that serves files from a
 * temporary folder. Those paths are the hide-mode update, the scheduled cloud job and update
 * receiver, function toggles, the CloudObserver model store, and the storing of broadcast rules.
 * setUp publishes a hide-mode md5 entry whose hash refers to dl/hide.json and points
 * CloudUpdateHideMode's test addresses at the server. Each test then only puts the content it
 * wants served. Results are read back through the content providers, settings helpers and listener
 * callbacks, and the server is stopped after every test.
 */
package com.miui.powerkeeper.cloudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.miui.powerkeeper.broadcastControl.BroadcastCloudUpdate;
import com.miui.powerkeeper.broadcastControl.BroadcastManageRule;
import com.miui.powerkeeper.provider.BroadcastManageCloudAppConfigureHelper;
import com.miui.powerkeeper.provider.BroadcastManageGlobalConfigureHelper;
import com.miui.powerkeeper.provider.CloudAppConfigure;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;
import cloudserver.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import java.util.concurrent.TimeUnit;

/**
 * The hide-mode cloud update against the local cloud server, pointed at through the
 * POWERKEEPER_CLOUD_TEST extras as PowerKeeperConfigureManager's receiver hands them on.
 * The update is started as its cloud listener (PowerKeeperConfigureManager) starts it;
 * HiddenModeCloudJobsTest runs it from the cloud_update intent.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUpdateTest {
    /**
     * Gives each test a fresh directory for the server's files, removed when the test ends.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;
    private LocalCloudServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        Utils.APP_CONTEXT = mContext; // as PowerKeeperApplication sets it
        mServer = new LocalCloudServer(mFolder.newFolder());
        // The entry is JSON whose data field is itself a JSON string, hence the doubled escaping.
        // exloc names the file fetched under the content address, giving the dl/hide.json request
        // counted later.
        mServer.put("md5/" + Build.DEVICE,
                "{\"data\":\"{\\\"hash\\\":\\\"${md5:dl/hide.json}\\\",\\\"exloc\\\":\\\"hide.json\\\"}\"}");
        // md5 queries go to <server>/md5/, where the device name completes the path; content
        // downloads go to <server>/dl/.
        CloudUpdateHideMode.setTestFunc(mContext, new Intent(Constants.TEST_INTENT_ACTION)
                .putExtra(Constants.TEST_UPDATE_MD5_ADDR, mServer.url() + "md5/")
                .putExtra(Constants.TEST_UPDATE_CONTENT_ADDR, mServer.url() + "dl/"));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Reads one column of a package's cloud app row through the CloudAppConfigure provider.
     * Returns null when no row exists; try-with-resources closes the cursor.
     */
    private String cloudApp(String pkg, String column) {
        try (Cursor cursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(CloudAppConfigure.CONTENT_URI, pkg), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }

    @Test
    public void hideModeConfigFillsTheTablesAndIsNotFetchedTwice() throws Exception {
        mServer.put("dl/hide.json", "{\"app_list\":[{\"pkgName\":\"com.example.chat\",\"k_delay\":\"15\"}],"
                + "\"feature_list\":[{\"name\":\"sensor\",\"value\":\"true\"}],"
                + "\"frozen\":\"true\",\"hot_feedback\":\"true\",\"no_core_system_apps\":\"a.b;c.d\"}");

        // The assertions right after expect the tables to be written by the time startUpdate
        // returns.
        CloudUpdateHideMode.startUpdate(mContext);

        assertEquals("15", cloudApp("com.example.chat", "k_delay"));
        Bundle global = GlobalFeatureConfigureHelper.queryGlobalConfigure(mContext, 0);
        assertTrue(GlobalFeatureConfigureHelper.getCloudFrozenConfigure(global));
        assertTrue(GlobalFeatureConfigureHelper.getCloudSensorConfigure(global));
        assertEquals("true", global.getString("hotFeedbackFeature"));
        // no_core_system_apps is a semicolon-separated list: "a.b;c.d" becomes two packages.
        assertEquals(java.util.Arrays.asList("a.b", "c.d"), GlobalFeatureConfigureHelper.getSystemNonCoreApps(global));
        assertTrue(LocalUpdateUtils.hasSuccessfulCloudSync(mContext));

        // A second run with an unchanged hash is expected to skip the download, so dl/hide.json is
        // requested exactly once.
        CloudUpdateHideMode.startUpdate(mContext);
        assertEquals(1, Collections.frequency(mServer.requests(), "dl/hide.json"));
    }

    @Test
    public void serverErrorOrBadMd5KeepsTheOldData() throws Exception {
        mServer.put("dl/hide.json", "{\"app_list\":[{\"pkgName\":\"com.example.chat\",\"k_delay\":\"15\"}],"
                + "\"feature_list\":[]}");
        CloudUpdateHideMode.startUpdate(mContext);

        mServer.put("dl/hide.json", "{\"app_list\":[{\"pkgName\":\"com.example.chat\",\"k_delay\":\"99\"}],"
                + "\"feature_list\":[]}");
        // With the content request failing, the stored k_delay must stay 15 rather than the 99 now
        // on the server.
        mServer.fail("dl/hide.json");
        CloudUpdateHideMode.startUpdate(mContext);
        assertEquals("15", cloudApp("com.example.chat", "k_delay"));

        // An md5 response that is not JSON must not replace the stored data either.
        mServer.put("md5/" + Build.DEVICE, "not json");
        CloudUpdateHideMode.startUpdate(mContext);
        assertEquals("15", cloudApp("com.example.chat", "k_delay"));
        // isLocalDataOld returns false for the hash of the first content, showing the recorded
        // hash still matches the data that was kept.
        assertFalse(LocalUpdateUtils.isLocalDataOld(mContext,
                LocalCloudServer.md5("{\"app_list\":[{\"pkgName\":\"com.example.chat\",\"k_delay\":\"15\"}],"
                        + "\"feature_list\":[]}")));
    }

    /** Runs the job as JobScheduler would and waits until it has scheduled its next run. */
    private void runCloudJob() throws InterruptedException {
        JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cleared so the pending-job check below can only be satisfied by the job rescheduling
        // itself.
        scheduler.cancelAll();
        Robolectric.buildService(CloudUpdateJobService.class).create().get().onStartJob(null);
        // Polls at most 200 times, 50 ms apart, which is about 10 seconds, because the
        // rescheduling is not done by the time onStartJob returns.
        for (int i = 0; i < 200 && scheduler.getPendingJob(17495000) == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(scheduler.getPendingJob(17495000) != null);
    }

    @Test
    public void cloudJobAndReceiverFetchOnlyWithCtaConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The services the application starts on its own are not this job's.
        shadowOf(app).clearStartedServices();
        // IS_CTA_BUILD is a static flag, so its old value is restored in finally for the tests
        // that follow.
        boolean ctaBuild = miui.os.Build.IS_CTA_BUILD;
        miui.os.Build.IS_CTA_BUILD = true;
        // Points the cloud environment setting at the local server.
        SimpleSettings.Misc.putString(mContext, "cloud_current_enviroment", mServer.url());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // An active Wi-Fi network with internet capability is reported, so the network cannot be
        // what stops the fetch.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        try {
            // With privacy status 0 the job runs, but no service may be started.
            Settings.Secure.putInt(app.getContentResolver(), "privacy_status_" + app.getPackageName(), 0);
            runCloudJob();
            assertNull(shadowOf(app).getNextStartedService());

            // With status 1 the job first starts PowerKeeperBackgroundService with CLOUD_UPDATE,
            // then three more CLOUD_UPDATE starts follow: four in all.
            Settings.Secure.putInt(app.getContentResolver(), "privacy_status_" + app.getPackageName(), 1);
            runCloudJob();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(Constants.CLOUD_UPDATE, started.getAction());
            assertEquals("com.miui.powerkeeper.PowerKeeperBackgroundService", started.getComponent().getClassName());
            for (int i = 0; i < 3; i++) {
                assertEquals(Constants.CLOUD_UPDATE, shadowOf(app).getNextStartedService().getAction());
            }

            // The receiver is addressed explicitly. Its service start does not come at once, so
            // the queue is polled for up to about 10 seconds.
            app.sendBroadcast(new Intent(Constants.UPDATE_PROFILE).setClass(app, CloudUpdateReceiver.class));
            shadowOf(Looper.getMainLooper()).idle();
            Intent fromReceiver = null;
            for (int i = 0; i < 200 && fromReceiver == null; i++) {
                Thread.sleep(50);
                fromReceiver = shadowOf(app).getNextStartedService();
            }
            assertEquals(Constants.CLOUD_UPDATE, fromReceiver.getAction());
        } finally {
            miui.os.Build.IS_CTA_BUILD = ctaBuild;
        }
    }

    @Test
    public void functionTogglesAndParametersReachPrefsAndListeners() throws Exception {
        String base = "powertoggles/toggle/" + Build.DEVICE;
        // The data string holds a functions map of on/off flags and a parameters map of
        // comma-separated values.
        mServer.put(base + "/index", "{\"data\":\"{\\\"functions\\\":{\\\"gms_control\\\":true},"
                + "\\\"parameters\\\":{\\\"gms_control\\\":\\\"com.google.android.gms,x\\\"}}\"}");
        // The md5 entry gives the hash of the index file through the server's md5 placeholder.
        mServer.put(base + "/md5", "{\"data\":\"${md5:" + base + "/index}\"}");
        SimpleSettings.Misc.putString(mContext, "cloud_current_enviroment", mServer.url());
        // The listener counts down once the update has been applied, so the reads below see the
        // stored values.
        CountDownLatch updated = new CountDownLatch(1);
        CloudFunctionConfig.ICloudFunctionListener listener = updated::countDown;
        CloudFunctionConfig.getInstance().registerCloudFunctionConfig(listener);

        new CloudUpdateManager(mContext).onCloudUpdate();
        assertTrue(updated.await(10, TimeUnit.SECONDS));
        CloudFunctionConfig.getInstance().unRegisterCloudFunctionConfig(listener);

        // Parameters split at commas: index 1 of "com.google.android.gms,x" is "x", and the read
        // for user 0 returns the whole string.
        assertTrue(CloudFunctionConfig.getFunctionEnabled(mContext, "gms_control", false));
        assertEquals("com.google.android.gms,x", CloudFunctionConfig.getFunctionParameters(mContext, "gms_control", null));
        assertEquals("x", CloudFunctionConfig.getFunctionParameterAtIndex(mContext, "gms_control", 1, null));
        assertEquals("com.google.android.gms,x",
                CloudFunctionConfig.getFunctionParametersForUser(mContext, "gms_control", null, 0));
    }

    @Test
    public void cloudObserverKeepsEachModelAndTellsItsCallbacks() throws Exception {
        // profile is a JSON string keyed by model. The entry under "4" is what THERMAL_COLLECTOR
        // callbacks are expected to receive, and upid 7 is stored as the observer's update id.
        mServer.put("query/cloud_observer", "{\"msgCode\":200,\"upid\":\"7\","
                + "\"profile\":\"{\\\"4\\\":{\\\"collector_period\\\":\\\"60\\\"}}\"}");
        // Only the md5 address is overridden here, to a query prefix on the local server.
        CloudUpdateHideMode.setTestFunc(mContext, new Intent(Constants.TEST_INTENT_ACTION)
                .putExtra(Constants.TEST_UPDATE_MD5_ADDR, mServer.url() + "query?"));
        AtomicReference<JSONObject> heard = new AtomicReference<>();
        CountDownLatch changed = new CountDownLatch(1);
        // The callback may run on another thread, so its data is handed over through an
        // AtomicReference and a latch.
        CloudObserver.getInstance().registerCallback(CloudConfigKeys.THERMAL_COLLECTOR, data -> {
            heard.set(data);
            changed.countDown();
        });

        CloudObserver.getInstance().startCloudUpdate(mContext, false);
        assertTrue(changed.await(10, TimeUnit.SECONDS));
        assertEquals("60", heard.get().getString("collector_period"));
        assertEquals("60", CloudObserver.getInstance().getCloudData(CloudConfigKeys.THERMAL_COLLECTOR)
                .getString("collector_period"));
        // A model absent from the profile, SCENARIO here, is expected to report no config.
        assertFalse(CloudObserver.getInstance().hasConfig(CloudConfigKeys.SCENARIO));
        assertEquals("7", LocalUpdateUtils.getUPID(mContext, "cloud_observer_upid", false));
    }

    /**
     * The storing half of the broadcast-alarm update (BroadcastCloudJobTest runs it from
     * BroadcastManageService).
     */
    @Test
    public void broadcastRulesReplaceTheTableAndKeepTheGlobalSwitch() {
        // One rule: restricted broadcast ids "1;2" and a delay of 5, given as a number rather than
        // a string.
        String rule = "{\"pkg_name\":\"com.example.chat\",\"action_list\":["
                + "{\"action_key\":\"b_ids\",\"action_value\":\"1;2\"},"
                + "{\"action_key\":\"delay\",\"action_value\":5}]}";
        // The first update holds the chat rule plus a copy for "*", the second only the chat rule.
        // The single row left shows the table is replaced, not merged.
        assertTrue(BroadcastCloudUpdate.parseResultToLocal(mContext,
                "{\"g_broadcast\":true,\"g_delay\":30,\"app_list\":[" + rule + "," + rule.replace("com.example.chat", "*") + "]}"));
        assertTrue(BroadcastCloudUpdate.parseResultToLocal(mContext,
                "{\"g_broadcast\":true,\"g_delay\":30,\"app_list\":[" + rule + "]}"));

        List<BroadcastManageCloudAppConfigureHelper> rows = BroadcastManageCloudAppConfigureHelper.createFromTable(mContext);
        assertEquals(1, rows.size());
        BroadcastManageRule stored = rows.get(0).toBroadcastManageRule();
        assertEquals("com.example.chat", stored.app_name);
        assertEquals("1;2", stored.broadcast_ids_restricted);
        assertEquals(5, stored.broadcastDelay);
        // The global switch and the delay of 30 from the latest update remain in force.
        assertTrue(BroadcastManageGlobalConfigureHelper.getBroadcastStatus(mContext));
        assertEquals(30, BroadcastManageGlobalConfigureHelper.getBroadcastDelay(mContext));
    }
}
