/*
 * Checks that when the perf-limits update finds an md5 but no limits data, that md5 is not treated
 * as done. The next run with the same md5 downloads the limits once they are served and stores
 * them in the thermal_perf_limits setting.
 */
package com.miui.powerkeeper.feedbackcontrol;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import cloudserver.LocalCloudServer;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThermalPerfLimitsUpdateTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** A limits download that fails is tried again on the next run with the same md5. */
    @Test
    public void failedDownloadIsTriedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Utils.APP_CONTEXT = context; // as PowerKeeperApplication sets it
        LocalCloudServer server = new LocalCloudServer(mFolder.newFolder());
        try {
            SimpleSettings.Misc.putString(context, "cloud_current_enviroment", server.url());
            server.put("thermal/perflimits/" + Build.DEVICE + "/md5", "{\"data\":\"v1\"}");
            // Only the md5 entry exists, so the index request finds nothing and no limits are
            // stored.
            ThermalPerfLimitsUpdate.updatePerfLimits(context, false); // no limits served yet

            // The md5 value is still "v1", so only a retry of the earlier failure can store these
            // limits.
            server.put("thermal/perflimits/" + Build.DEVICE + "/index", "{\"data\":\"{\\\"cpu\\\":1}\"}");
            ThermalPerfLimitsUpdate.updatePerfLimits(context, false);
            // The stored value is the inner JSON, unescaped from the data field.
            assertEquals("{\"cpu\":1}", SimpleSettings.Misc.getString(context, "thermal_perf_limits", null));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
