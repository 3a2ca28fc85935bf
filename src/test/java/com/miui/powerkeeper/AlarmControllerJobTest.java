/*
 * Checks that the alarm_control parameters, a JSON array of package and tags, end up as an
 * AlarmPolicy recorded for the app's uid. The app is started, one package installed and the
 * manager's thread idled; the same JSON is then written to shared preferences and to the Misc
 * settings, and the thread is idled again before the recorded policy is read.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.whetstone.AlarmPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class AlarmControllerJobTest extends ManagerJobsBase {
    /** The alarm controller sends the cloud's alarm restrictions to whetstone. */
    @Test
    public void alarmControllerSendsTheCloudRestrictions() throws Exception {
        startApp();
        install("com.example.alarmy", 10070);
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        // As the cloud function config stores the "alarm_control" function's parameters.
        String params = new JSONArray().put(new JSONObject().put("pkg", "com.example.alarmy")
                .put("tags", "sync,poll")).toString();
        SharedPrefUtil.getInstance(mApp).setStringValue("alarm_control_params", params);
        SimpleSettings.Misc.putString(mApp, "alarm_control_params", params);
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();

        // Policies are recorded per uid, so the lookup uses 10070, the uid given at install.
        AlarmPolicy sent = mRecording.mAlarmPolicies.get(10070);
        assertNotNull(sent);
        // The comma-separated "sync,poll" string must arrive as a tags array in the same order, so
        // it compares equal to a two-element list.
        assertEquals(List.of("sync", "poll"), List.of(sent.mTags));
    }
}
