/*
 * Serves a network minimum interval from a local cloud server and runs LocationPolicyService's
 * handler directly, first for a cloud update and then for boot completed. After the cloud update,
 * the interval is saved in a setting and applied as the network provider's location policy. After
 * clearing the policies, boot reapplies the same interval from the saved setting.
 */
package com.miui.powerkeeper.locationpolicy;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationPolicy;
import android.location.LocationPolicyManager;
import android.os.Build;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;

import cloudserver.LocalCloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationPolicyServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private static long networkInterval(Context context) {
        // Returns the first policy that matches the network provider, or -1 when none does, so a
        // missing policy fails the equality checks.
        for (LocationPolicy policy : LocationPolicyManager.from(context).getLocationPolicies()) {
            if (policy.matches(LocationManager.NETWORK_PROVIDER)) {
                return policy.mMinIntervalMs;
            }
        }
        return -1;
    }

    @Test
    public void cloudUpdateAppliesTheNetworkMinInterval() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Utils.APP_CONTEXT = context; // as PowerKeeperApplication sets it
        LocalCloudServer server = new LocalCloudServer(mFolder.newFolder());
        try {
            SimpleSettings.Misc.putString(context, "cloud_current_enviroment", server.url());
            // The md5 entry refers to the common entry through an md5 placeholder rather than a
            // fixed string.
            server.put("location/md5/" + Build.DEVICE, "{\"data\":\"${md5:location/common/" + Build.DEVICE + "}\"}");
            server.put("location/common/" + Build.DEVICE,
                    "{\"data\":\"{\\\"network_min_interval\\\":\\\"600000\\\"}\"}");
            // Only created, not started; onHandleIntent is called directly so that its work
            // finishes before the assertions.
            LocationPolicyService service = Robolectric.buildService(LocationPolicyService.class).create().get();

            service.onHandleIntent(new Intent("cloud_update"));
            assertEquals("600000", SimpleSettings.Misc.getString(context, "key_network_min_interval", null));
            assertEquals(600000, networkInterval(context));

            // At boot the saved interval is applied again, without asking the cloud.
            LocationPolicyManager.from(context).setLocationPolicies(new LocationPolicy[0]);
            service.onHandleIntent(new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(600000, networkInterval(context));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
