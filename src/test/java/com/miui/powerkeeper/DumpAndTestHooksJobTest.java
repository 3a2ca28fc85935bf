/*
 * Covers the background service's dump sections and two test hooks. Each named dump section must
 * be non-empty and shorter than the full dump. A profile path sent with the powerkeeper_test
 * intent must appear in the event log and in the manager's mUserProfile. After boot, the cloud
 * test broadcast may change the stored md5 URL only once the app holds DUMP.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.miui.powerkeeper.statemachine.PowerStateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class DumpAndTestHooksJobTest extends ManagerJobsBase {
    /** Dumpsys sections and the powerkeeper_test profile hook. */
    @Test
    public void dumpSectionsAndTestHooks() throws Exception {
        addPresentService("miui.whetstone.power");
        // The whetstone power service and the persist.sys.powerkeeper property are set before
        // startApp, so they are in place when the manager starts.
        android.os.SystemProperties.set("persist.sys.powerkeeper", "1");
        PowerKeeperManager manager = startApp();
        settle((PowerStateMachine) manager.getPowerStateMachine());
        PowerKeeperBackgroundService service =
                mService.get();
        String[] args = {"package", "machine", "powerAnalysis", "hiddenMode", "activeState",
                "wakelockPolicy", "infoCollect", "BroadcastController", "FrozenAppController",
                "SensorController", "AppIdleController", "ForceDozeController"};
        // The full dump is taken once and serves as the upper bound for every section.
        String all = dump(service);
        for (String arg : args) {
            String section = dump(service, arg);
            assertFalse(arg, section.trim().isEmpty());
            // A section shorter than the full dump shows the argument picked one part rather than
            // printing everything.
            assertTrue(arg, section.length() < all.length());
        }
        assertTrue(dump(service, "package").startsWith("package dump"));
        assertTrue(dump(service, "powerAnalysis").contains("PowerKeeper Apps' consumption:"));

        // Only the profile file's path is sent, in the test_set_profile extra; the file holds a
        // header version and an empty power_group list.
        File profile = new File(mApp.getFilesDir(), "test_profile.conf");
        FileWriter writer = new FileWriter(profile);
        writer.write("{\"header\":{\"version\":\"100014\"},\"power_group\":[]}");
        writer.close();
        Intent hook = new Intent("miui.intent.action.powerkeeper_test")
                .putExtra("test_set_profile", profile.getPath());
        startService(hook);
        boolean logged = false;
        List<android.util.EventLog.Event> entries = new ArrayList<>();
        // Events with tag 1990201 are read back, and logged becomes true if any entry's data
        // equals the profile path.
        android.util.EventLog.readEvents(new int[] {1990201}, entries);
        for (android.util.EventLog.Event event : entries) {
            logged |= profile.getPath().equals(event.getData());
        }
        assertTrue(logged);
        assertEquals(profile.getPath(), ReflectionHelpers.getField(manager, "mUserProfile"));

        // After boot the cloud test broadcast points the hide-mode update at other addresses.
        startService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent cloudTest = new Intent("miui.intent.action.POWERKEEPER_CLOUD_TEST")
                .putExtra("cloud_test_update_md5_addr", "http://127.0.0.1:1/md5/");
        // An app without DUMP is refused; the shell, which sends this hook, holds DUMP.
        mApp.sendBroadcast(cloudTest);
        // Idles the configure manager's own handler looper, reached by reflection, so the first
        // broadcast is handled before the URL is checked.
        shadowOf(((android.os.Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(manager,
                "mPowerKeeperConfigureManager"), "mHandler")).getLooper()).idle();
        // Null here means the broadcast sent without DUMP left key_md5_url unset.
        assertNull(com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils.getURL(mApp, "key_md5_url", null));
        shadowOf(mApp).grantPermissions("android.permission.DUMP");
        mApp.sendBroadcast(cloudTest);
        // Polls up to 50 rounds of 20 ms, idling the main looper each time, until the stored URL
        // changes.
        for (int i = 0; i < 50 && !"http://127.0.0.1:1/md5/".equals(
                com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils.getURL(mApp, "key_md5_url", null)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("http://127.0.0.1:1/md5/",
                com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils.getURL(mApp, "key_md5_url", null));
    }
}
