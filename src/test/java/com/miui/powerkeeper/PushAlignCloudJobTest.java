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
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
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
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class PushAlignCloudJobTest extends ManagerJobsBase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void pushAlignCloudWritesTheProfileAndReachesWhetstone() throws Exception {
        install("com.example.chat", 10050);
        install("com.example.leader", 10051);
        startApp();
        LocalCloudServer server = new LocalCloudServer(mFolder.newFolder());
        String type = Build.DEVICE;
        server.put("pushHBAlig/common/" + type, "{\"data\":\"{\\\"push_hb_group\\\":[{\\\"pkg_name\\\":"
                + "\\\"com.example.chat\\\",\\\"alarm_action\\\":\\\"com.example.chat.HEARTBEAT\\\","
                + "\\\"status\\\":true}],\\\"push_hb_leader\\\":{\\\"pkg_name\\\":\\\"com.example.leader\\\","
                + "\\\"alarm_action\\\":\\\"com.example.leader.HEARTBEAT\\\"}}\"}");
        server.put("pushHBAlig/md5/" + type, "{\"data\":\"${md5:pushHBAlig/common/" + type + "}\"}");
        SimpleSettings.Misc.putString(mApp, "cloud_current_enviroment", server.url());

        PushHBAligPolicyService service = Robolectric.buildService(PushHBAligPolicyService.class).create()
                .withIntent(new Intent(Constants.CLOUD_UPDATE)).startCommand(0, 1).get();
        Handler handler = ReflectionHelpers.getField(service, "mHandler");
        shadowOf(handler.getLooper()).idle();

        assertTrue(new File(mApp.getFilesDir(), PushAligProfileManager.PROFILE_NAME).isFile());
        assertEquals("com.example.chat.HEARTBEAT", mRecording.mPushAlarmProperties.get(10050).getAction());
        assertEquals("com.example.leader.HEARTBEAT", mRecording.mPushAlarmLeaders.get(10051).getAction());
        server.stop();
    }
}
