/*
 * Drives the boot work and the cloud_update chain against a LocalCloudServer that is rebuilt in a
 * temporary folder before each case and stopped after it. The test installs one app and plants a
 * user-table row for a package that is not installed. It then starts the app and sends
 * BOOT_COMPLETED, and waits until the user table and the kill checker are synced. Next it places
 * the hide-mode and wakelock payloads on the server and points the test hook at the server's dl/
 * path. Finally it sends CLOUD_UPDATE and checks the configure tables and the wakelock
 * preferences.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.provider.CloudAppConfigure;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.UserConfigure;

import cloudserver.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The hidden-mode policy at boot and the cloud_update chain, from PowerKeeperBackgroundService's
 * start intents to the configure provider's tables, against the local cloud server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class HiddenModeCloudJobsTest extends ManagerJobsBase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LocalCloudServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new LocalCloudServer(mFolder.newFolder());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Runs up to 400 rounds of a main-looper idle and a 25 ms sleep, about 10 s in all. The
     * condition is then asserted, so a timeout fails the case.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Queries the table again on each call, so the await loops see fresh rows; maps pkgName to
     * bgControl for user 0.
     */
    private Map<String, String> userTable() {
        Map<String, String> rows = new HashMap<>();
        try (Cursor cursor = mApp.getContentResolver().query(UserConfigure.CONTENT_URI, null,
                "userId = ?", new String[]{"0"}, null)) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(cursor.getColumnIndex("pkgName")),
                        cursor.getString(cursor.getColumnIndex("bgControl")));
            }
        }
        return rows;
    }

    /**
     * Returns null when the provider holds no row for the package.
     */
    private String cloudApp(String pkg, String column) {
        try (Cursor cursor = mApp.getContentResolver().query(
                Uri.withAppendedPath(CloudAppConfigure.CONTENT_URI, pkg), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }

    @Test
    public void bootSyncsUserTableAndCloudUpdateFillsTheTables() throws Exception {
        // An installed app with no row, and a row for a package that is not installed: the boot
        // sync should add the first with miuiAuto and drop the second.
        install("com.example.chat", 10050);
        ContentValues gone = new ContentValues();
        gone.put("userId", 0);
        gone.put("pkgName", "com.example.gone");
        gone.put("bgControl", "restrictBg");
        mApp.getContentResolver().insert(UserConfigure.CONTENT_URI, gone);

        // Android starts the background service (binding what it binds), then hands it BOOT_COMPLETED.
        PowerKeeperManager manager = startApp();
        startService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> "miuiAuto".equals(userTable().get("com.example.chat"))
                && !userTable().containsKey("com.example.gone"));
        await(() -> manager.getKillProcessAppRuleChecker().getUidPolicy(10050) != null);
        // The rest of the boot work on the policy's own thread registers the cloud listener and
        // the test-address receiver; the broadcast below is handled on that thread too.
        Handler policy = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manager, "mPowerKeeperConfigureManager"), "mHandler");
        // Running the policy thread here registers the test-address receiver before the broadcast
        // below is sent.
        shadowOf(policy.getLooper()).idle();

        // The cloud: hide-mode md5 and config, and the wakelock list, on the local server.
        String type = Build.DEVICE;
        // The hash entry names hide.json as exloc and refers to the md5 of dl/hide.json through
        // the ${md5:...} form, so the download matches that hash.
        mServer.put("dl/hide.json", "{\"app_list\":[{\"pkgName\":\"com.example.chat\",\"k_delay\":\"15\"}],"
                + "\"feature_list\":[],\"frozen\":\"true\"}");
        mServer.put("power/common-hash/" + type,
                "{\"data\":\"{\\\"hash\\\":\\\"${md5:dl/hide.json}\\\",\\\"exloc\\\":\\\"hide.json\\\"}\"}");
        mServer.put("wakelock/common/" + type, "{\"data\":\"{\\\"wakelock\\\":[]}\"}");
        mServer.put("wakelock/md5/" + type, "{\"data\":\"${md5:wakelock/common/" + type + "}\"}");
        // Points the cloud requests at the local server.
        SimpleSettings.Misc.putString(mApp, "cloud_current_enviroment", mServer.url());
        shadowOf(mApp).grantPermissions("android.permission.DUMP"); // the shell, which sends the hook, holds it
        // The download address ends in dl/, where hide.json is placed.
        mApp.sendBroadcast(new Intent(Constants.TEST_INTENT_ACTION)
                .putExtra(Constants.TEST_UPDATE_CONTENT_ADDR, mServer.url() + "dl/"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(policy.getLooper()).idle();

        // The frozen flag comes from "frozen":"true"; the features are written after the app list,
        // so once the flag is set, the app rows can be read.
        startService(new Intent(Constants.CLOUD_UPDATE));
        // the app list is written before the features
        await(() -> GlobalFeatureConfigureHelper.getCloudFrozenConfigure(
                GlobalFeatureConfigureHelper.queryGlobalConfigure(mApp, 0)));
        // The value 15 is the k_delay of com.example.chat in app_list.
        assertEquals("15", cloudApp("com.example.chat", "k_delay"));
        await(() -> mApp.getSharedPreferences("wakelock_cloud", Context.MODE_PRIVATE)
                .getString("key_wakelock_cloud_content", null) != null);
        // The stored content is the served data string after it is unwrapped once.
        assertEquals("{\"wakelock\":[]}", mApp.getSharedPreferences("wakelock_cloud", Context.MODE_PRIVATE)
                .getString("key_wakelock_cloud_content", null));
    }
}
