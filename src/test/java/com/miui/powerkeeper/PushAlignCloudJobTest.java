/*
 * Runs the push heartbeat alignment cloud path against a local cloud server, one case per method
 * in name order. The cloud environment setting points at the server. Each cloudUpdate creates the
 * policy service, hands it a CLOUD_UPDATE intent and idles its handler, so the md5 check, the
 * profile download and the writes are done when it returns. The first case checks the written
 * profile and the per-uid alarm properties the recording whetstone holds. The second checks that a
 * failed download is tried again when the md5 has not changed.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.pushaligpolicy.PushAligProfileManager;
import com.miui.powerkeeper.pushaligpolicy.PushHBAligPolicyService;

import cloudserver.LocalCloudServer;

import org.junit.Rule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Push heartbeat alignment: cloud_update to PushHBAligPolicyService, from the local cloud server
 * to profile_push_align.config in the app's files and the per-uid alarm properties in whetstone.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app's singletons outlive a case: the cases run in a fixed order
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class PushAlignCloudJobTest extends ManagerJobsBase {
    /**
     * Each LocalCloudServer gets its own fresh directory from this folder.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void pushAlignCloudWritesTheProfileAndReachesWhetstone() throws Exception {
        install("com.example.chat", 10050);
        install("com.example.leader", 10051);
        startApp();
        LocalCloudServer server = new LocalCloudServer(mFolder.newFolder());
        String type = Build.DEVICE;
        // The profile is served before the md5 entry that names its path is added.
        serveProfile(server);
        server.put("pushHBAlig/md5/" + type, "{\"data\":\"${md5:pushHBAlig/common/" + type + "}\"}");
        // Sends the app's cloud requests to the local server.
        SimpleSettings.Misc.putString(mApp, "cloud_current_enviroment", server.url());

        cloudUpdate();

        assertTrue(new File(mApp.getFilesDir(), PushAligProfileManager.PROFILE_NAME).isFile());
        // The chat app from push_hb_group gets its alarm action as a per-uid property. The leader
        // from push_hb_leader is recorded among the leaders.
        assertEquals("com.example.chat.HEARTBEAT", mRecording.mPushAlarmProperties.get(10050).getAction());
        assertEquals("com.example.leader.HEARTBEAT", mRecording.mPushAlarmLeaders.get(10051).getAction());
        server.stop();
    }

    /** A profile download that fails is tried again on the next cloud_update with the same md5. */
    @Test
    public void pushAlignDownloadThatFailedIsTriedAgain() throws Exception {
        startApp();
        LocalCloudServer server = new LocalCloudServer(mFolder.newFolder());
        // The md5 stays "v1" across both updates, so only the profile's presence changes between
        // them.
        server.put("pushHBAlig/md5/" + Build.DEVICE, "{\"data\":\"v1\"}");
        SimpleSettings.Misc.putString(mApp, "cloud_current_enviroment", server.url());
        cloudUpdate(); // no profile served yet

        // The second update sees the same md5, but the profile is now served. The file appears
        // only if the failed download was not marked as done.
        serveProfile(server);
        cloudUpdate();
        assertTrue(new File(mApp.getFilesDir(), PushAligProfileManager.PROFILE_NAME).isFile());
        server.stop();
    }

    private static void serveProfile(LocalCloudServer server) throws Exception {
        // The data field is a JSON string that holds another JSON document, hence the doubled
        // escaping. It holds one push_hb_group entry (the chat app, its HEARTBEAT action, status
        // true) and a push_hb_leader object.
        server.put("pushHBAlig/common/" + Build.DEVICE, "{\"data\":\"{\\\"push_hb_group\\\":[{\\\"pkg_name\\\":"
                + "\\\"com.example.chat\\\",\\\"alarm_action\\\":\\\"com.example.chat.HEARTBEAT\\\","
                + "\\\"status\\\":true}],\\\"push_hb_leader\\\":{\\\"pkg_name\\\":\\\"com.example.leader\\\","
                + "\\\"alarm_action\\\":\\\"com.example.leader.HEARTBEAT\\\"}}\"}");
    }

    private static void cloudUpdate() {
        // A new service instance is created on every call and started with start id 1.
        PushHBAligPolicyService service = Robolectric.buildService(PushHBAligPolicyService.class).create()
                .withIntent(new Intent(Constants.CLOUD_UPDATE)).startCommand(0, 1).get();
        Handler handler = ReflectionHelpers.getField(service, "mHandler");
        // Idles the service's own handler looper, so its download and writes finish before the
        // caller's assertions.
        shadowOf(handler.getLooper()).idle();
    }
}
