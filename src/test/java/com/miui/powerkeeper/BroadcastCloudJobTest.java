/*
 * Runs the broadcast-alarm cloud update end to end against a LocalCloudServer kept in a temporary
 * folder. The server holds a common config for this device type and an md5 entry. The Misc setting
 * points the app at the server's URL, and cloud_update is started on BroadcastManageService. The
 * test then waits for one row in the cloud app table and one broadcast policy for uid 10050, and
 * expects a global delay of 10.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Build;

import com.miui.powerkeeper.broadcastControl.BroadcastControl;
import com.miui.powerkeeper.broadcastControl.BroadcastManageService;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.provider.BroadcastManageCloudAppConfigureHelper;
import com.miui.powerkeeper.provider.BroadcastManageGlobalConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;

import cloudserver.LocalCloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The broadcast-alarm cloud update: cloud_update to BroadcastManageService, from the local cloud
 * server to BcCloudAppTable and the per-uid broadcast policy handed to whetstone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class BroadcastCloudJobTest extends ManagerJobsBase {
    /**
     * JUnit deletes the folder after each test, so the server's files don't carry over.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void broadcastAlarmCloudReachesTheTableAndWhetstone() throws Exception {
        install("com.example.chat", 10050);
        // Clears the BroadcastControl singleton before the app starts, so no instance from another
        // test is reused.
        ReflectionHelpers.setStaticField(BroadcastControl.class, "sInstance", null);
        startApp();
        LocalCloudServer server = new LocalCloudServer(mFolder.newFolder());
        String type = Build.DEVICE;
        // The data field is itself a JSON string, hence the escaped quotes. It sets g_broadcast
        // true and g_delay 10, and lists one app, com.example.chat, with a single action b_ids set
        // to 1.
        server.put("broadcast_alarm/common/" + type, "{\"data\":\"{\\\"g_broadcast\\\":true,\\\"g_delay\\\":10,"
                + "\\\"app_list\\\":[{\\\"pkg_name\\\":\\\"com.example.chat\\\",\\\"action_list\\\":"
                + "[{\\\"action_key\\\":\\\"b_ids\\\",\\\"action_value\\\":\\\"1\\\"}]}]}\"}");
        server.put("broadcast_alarm/md5/" + type, "{\"data\":\"${md5:broadcast_alarm/common/" + type + "}\"}");
        SimpleSettings.Misc.putString(mApp, "cloud_current_enviroment", server.url());

        Robolectric.buildService(BroadcastManageService.class).create()
                .withIntent(new Intent(Constants.CLOUD_UPDATE)).startCommand(0, 1);
        // Both conditions are polled because the update completes off the test thread;
        // mBroadcastPolicies is null-checked since it stays null until a policy is sent.
        HiddenModeCloudJobsTest.await(() -> BroadcastManageCloudAppConfigureHelper.createFromTable(mApp).size() == 1);
        HiddenModeCloudJobsTest.await(() -> mRecording.mBroadcastPolicies != null && mRecording.mBroadcastPolicies.length == 1);
        assertEquals(10050, mRecording.mBroadcastPolicies[0].mUid);
        // The g_delay of 10 from the cloud data must end up as the global broadcast delay.
        assertEquals(10, BroadcastManageGlobalConfigureHelper.getBroadcastDelay(mApp));
        server.stop();
    }
}
