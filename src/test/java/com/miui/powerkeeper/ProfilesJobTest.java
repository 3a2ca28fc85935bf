/*
 * Checks the profile configuration end to end. The bootstrap writes profile.conf with a known
 * header version. A custom profile round-trips through the IPowerKeeper binder with only the user
 * groups handed back. A package change then trims the group's app list to installed packages. The
 * low-FPS flag round-trips as well. Profile writes run on the profile manager's handler, so the
 * test idles that looper after each change before it reads.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.miui.powerkeeper.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class ProfilesJobTest extends ManagerJobsBase {
    /** The profile bootstrap and the IPowerKeeper profile calls. */
    @Test
    public void profilesAreCreatedRoundTripAndFollowInstalledApps() throws Exception {
        PowerKeeperManager manager = startApp();
        // the profile thread may still be writing the file
        android.os.Handler profiles = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manager, "mProfileConfigManager"), "mHandler");
        shadowOf(profiles.getLooper()).idle();
        File profile = new File(mApp.getFilesDir(), "profile.conf");
        assertTrue(profile.isFile());
        JSONObject written = new JSONObject(Utils.getJSONString(profile.getPath()));
        // "100014" is the header version the bootstrap writes.
        assertEquals("100014", written.getJSONObject("header").getString("version"));

        IPowerKeeper binder = IPowerKeeper.Stub.asInterface(manager.asBinder());
        JSONObject custom = new JSONObject().put("power_group", new JSONArray()
                .put(group(7, 1, "games", "com.example.game", "com.example.gone")));
        assertTrue(binder.writeUserProfile(custom.toString()));
        shadowOf(profiles.getLooper()).idle();
        String read = binder.readUserProfile();
        assertEquals(List.of("games"), groupNames(read)); // the system groups are not handed out
        // Right after the write, both apps are kept, including the ones not installed. Filtering
        // happens only on a package change.
        assertEquals(2, new JSONObject(read).getJSONArray("power_group").getJSONObject(0)
                .getJSONArray("app_list").length());

        // A package change drops the apps that are not installed from the profile's lists.
        install("com.example.game", 10130);
        // The game is installed first, so it is the one entry that survives the filtering that
        // follows.
        packageAdded("com.example.game", 10130);
        // Tries up to 50 × 20 ms = 1 s, idling the profile looper, until the group's list shrinks
        // to one app.
        for (int i = 0; i < 50 && new JSONObject(binder.readUserProfile()).getJSONArray("power_group")
                .getJSONObject(0).getJSONArray("app_list").length() != 1; i++) {
            shadowOf(profiles.getLooper()).idle();
            Thread.sleep(20);
        }
        JSONArray apps = new JSONObject(binder.readUserProfile()).getJSONArray("power_group")
                .getJSONObject(0).getJSONArray("app_list");
        assertEquals(1, apps.length());
        assertEquals("com.example.game", apps.getJSONObject(0).getString("package_name"));

        // The low-FPS flag is read straight back after each set, with no looper idling in between.
        binder.setLowFpsMode(true);
        assertTrue(binder.getLowFpsMode());
        binder.setLowFpsMode(false);
        assertFalse(binder.getLowFpsMode());
    }
}
