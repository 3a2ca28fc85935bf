/*
 * Exercises the configuration provider and its helpers through the application's content resolver.
 * The behaviours covered are per-user misc settings with change notification, per-app power-save
 * configure stored in user rows, and per-user hide-mode levels. They also include age-based
 * purging of thermal and track rows, the extreme-power-mode call, app policy taken from cloud
 * rows, and the status provider's method calls. Each test builds its rows through helpers or raw
 * inserts and reads them back through helpers or cursors. userRows must run first wherever a
 * per-app configure is set, since a package without a user row is refused.
 */
package com.miui.powerkeeper.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.miui.powerkeeper.analysis.BaseTrackInfo;
import com.miui.powerkeeper.provider.ThermalDB.ThermalDurationConfigure;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PowerKeeperConfigureProviderTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void miscSettingsArePerUserAndNotified() {
        Context context = RuntimeEnvironment.getApplication();
        List<Uri> changes = new ArrayList<>();
        // Not notifying for descendants limits the recorded uris to the night_mode key's own uri.
        context.getContentResolver().registerContentObserver(
                SimpleSettings.Misc.getUriFor("night_mode"), false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });

        assertTrue(SimpleSettings.Misc.putString(context, "night_mode", "on"));
        // Stores 7 for user 10 while the plain put stored "on" for the calling user; the reads
        // below show the two values stay apart.
        SimpleSettings.Misc.putIntForUser(context, "night_mode", 7, 10);
        assertEquals("on", SimpleSettings.Misc.getString(context, "night_mode"));
        assertEquals(7, SimpleSettings.Misc.getIntForUser(context, "night_mode", -1, 10));

        // Delete touches only the calling user's value: afterwards getString gives null, while
        // user 10 still reads 7.
        SimpleSettings.Misc.delete(context, "night_mode");
        assertNull(SimpleSettings.Misc.getString(context, "night_mode"));
        assertEquals(7, SimpleSettings.Misc.getIntForUser(context, "night_mode", -1, 10));
        // Observer notifications are queued on the main looper, so the list is filled only once it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes.contains(SimpleSettings.Misc.getUriFor("night_mode")));
    }

    /**
     * Request bundle read by the manager for user 0; the read tests pass a null configure because
     * only the package matters there.
     */
    private static Bundle appConfigure(String app, String configure) {
        Bundle bundle = new Bundle();
        bundle.putString(PowerSaveConfigureManager.KEY_APP, app);
        bundle.putString(PowerSaveConfigureManager.KEY_APP_CONFIGURE, configure);
        bundle.putInt(PowerSaveConfigureManager.KEY_USER_ID, 0);
        return bundle;
    }

    /** The owner user's rows of two apps, on the default background control. */
    private static void userRows(Context context) {
        // Each package gets a user-0 row through the provider uri, giving the manager an existing
        // row to update.
        for (String pkg : new String[]{"com.example.chat", "com.example.music"}) {
            ContentValues values = new ContentValues();
            values.put("userId", 0);
            values.put("pkgName", pkg);
            values.put("bgControl", "miuiAuto");
            context.getContentResolver().insert(UserConfigure.CONTENT_URI, values);
        }
    }

    @Test
    public void powerSaveAppConfigureIsKeptPerApp() {
        Context context = RuntimeEnvironment.getApplication();
        userRows(context);
        PowerSaveConfigureManager manager = PowerSaveConfigureManager.getInstance(context);

        // Zero means the configure was accepted.
        assertEquals(0, manager.setPowerSaveAppConfigure(appConfigure("com.example.chat", "restrict_bg")));
        assertEquals(0, manager.setPowerSaveAppConfigure(appConfigure("com.example.music", "no_restrict")));
        Bundle result = new Bundle();
        assertEquals(0, manager.getPowerSaveAppConfigure(appConfigure("com.example.chat", null), result));
        assertEquals("restrict_bg", result.getString(PowerSaveConfigureManager.KEY_APP_CONFIGURE));
        // Setting restrict_bg also writes a background delay of 10 minutes into the chat row, read
        // back directly through the helper.
        assertEquals(10, UserConfigureHelper.getUserConfigureHelperByPkg(context, 0, "com.example.chat").getBgDelayMin());
        assertEquals(0, manager.getPowerSaveAppConfigure(appConfigure("com.example.music", null), result));
        assertEquals("no_restrict", result.getString(PowerSaveConfigureManager.KEY_APP_CONFIGURE));

        // -1 is returned both for a configure string the manager does not accept and for a package
        // with no user row.
        assertEquals(-1, manager.setPowerSaveAppConfigure(appConfigure("com.example.chat", "sometimes")));
        assertEquals(-1, manager.setPowerSaveAppConfigure(appConfigure("com.example.absent", "no_bg")));
    }

    @Test
    public void hideModeLevelIsPerUserAndCloudRowsOutliveUserCleanup() {
        Context context = RuntimeEnvironment.getApplication();
        GlobalFeatureConfigureHelper.setUserConfigure(context, 0, "ultimate");
        assertEquals("ultimate", GlobalFeatureConfigureHelper.getUserConfigure(context, 0));
        // User 10 has no row yet, so it reads the default enhance.
        assertEquals("enhance", GlobalFeatureConfigureHelper.getUserConfigure(context, 10));

        // The broadcast delay is written before the user-10 row and must survive the purge of
        // every non-owner row below.
        BroadcastManageGlobalConfigureHelper.setBroadcastDelay(context, 30);
        GlobalFeatureConfigureHelper.setUserConfigure(context, 10, "disable");
        // as PowerKeeperConfigureManager drops the rows of users that are gone
        context.getContentResolver().delete(GlobalFeatureConfigure.CONTENT_URI, "userId <> ?", new String[]{"0"});
        // With its disable row deleted, user 10 falls back to enhance.
        assertEquals("enhance", GlobalFeatureConfigureHelper.getUserConfigure(context, 10));
        assertEquals(30, BroadcastManageGlobalConfigureHelper.getBroadcastDelay(context));
        // A second set replaces the stored delay rather than adding another value.
        BroadcastManageGlobalConfigureHelper.setBroadcastDelay(context, 45);
        assertEquals(45, BroadcastManageGlobalConfigureHelper.getBroadcastDelay(context));
    }

    @Test
    public void interruptedThermalDurationRowReadsBackInterrupted() {
        Context context = RuntimeEnvironment.getApplication();
        // The only boolean argument is the interrupt flag; reading back true shows it survives the
        // insert and query round trip.
        new ThermalDurationConfigure(System.currentTimeMillis(), 3, 900, true, 1.0f, "game").insertToDB(context);
        List<ThermalDurationConfigure> rows = ThermalDurationConfigure.getList(context);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getInterrupt());
    }

    @Test
    public void thermalDurationAndTrackRowsArePurgedByAge() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar now = Calendar.getInstance();
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24 * 3600 * 1000L;
        // One row is dated a day before now and one a day after; only the later row, recognised by
        // its duration of 300, may survive cleanStaleData.
        new ThermalDurationConfigure(now.getTimeInMillis() - day, 1, 600, false, 14.0f, "game").insertToDB(context);
        new ThermalDurationConfigure(now.getTimeInMillis() + day, 2, 300, true, 14.0f, "video").insertToDB(context);
        assertEquals(2, ThermalDurationConfigure.getList(context).size());
        ThermalDurationConfigure.cleanStaleData(context, now);
        List<ThermalDurationConfigure> left = ThermalDurationConfigure.getList(context);
        assertEquals(1, left.size());
        assertEquals(300, left.get(0).getDuration());

        // A fresh row of type "total" is stored through the helper, and a second row dated two
        // days back is inserted raw with no type.
        ThermalInfoHelper.insertThermalInfo(context, "{\"temp\":41}", "total");
        ContentValues old = new ContentValues();
        old.put(ThermalInfo.Columns.INFO, "{\"temp\":39}");
        old.put(ThermalInfo.Columns.TIME, System.currentTimeMillis() - 2 * day);
        context.getContentResolver().insert(ThermalInfo.CONTENT_URI, old);
        // After cleaning, only the fresh row remains, which the type check confirms.
        ThermalInfoHelper.cleanThermalInfo(context);
        try (Cursor cursor = context.getContentResolver().query(ThermalInfo.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("total", cursor.getString(cursor.getColumnIndex(ThermalInfo.Columns.TYPE)));
        }

        // Track rows are aged eight days and zero; their keys become "k691200000" and "k0".
        for (long age : new long[]{8 * day, 0}) {
            BaseTrackInfo info = new BaseTrackInfo();
            info.timeId = System.currentTimeMillis() - age;
            info.configKey = "k" + age;
            TrackConfigureHelper.insertTrack(context, info);
        }
        // After this call only the zero-age row is left.
        TrackConfigureHelper.notifyTrackInfoList(context);
        try (Cursor cursor = context.getContentResolver().query(TrackConfigure.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("k0", cursor.getString(cursor.getColumnIndex(TrackConfigure.Columns.CONFIGKEY)));
        }
    }

    @Test
    public void changeExtremePowerModeCallSwitchesTheMode() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle open = new Bundle();
        open.putBoolean("EXTREME_POWER_SAVE_MODE_OPEN", true);
        // OPEN true asks the provider's call method to switch extreme power mode on.
        context.getContentResolver().call(UserConfigure.CONTENT_URI, "changeExtremePowerMode", null, open);

        assertEquals("ultimate_extra", GlobalFeatureConfigureHelper.getUserConfigure(context));
        // Defaulting to 0 makes a missing secure setting fail the check.
        assertEquals(1, Settings.Secure.getInt(context.getContentResolver(), "EXTREME_POWER_MODE_ENABLE", 0));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast is taken as the mode-change intent.
        Intent changed = sent.get(sent.size() - 1);
        assertEquals("miui.intent.action.EXTREME_POWER_SAVE_MODE_CHANGED", changed.getAction());
        assertTrue(changed.getBooleanExtra("EXTREME_POWER_SAVE_MODE_OPEN", false));

        // An empty bundle carries no OPEN flag, and the mode switches back off.
        context.getContentResolver().call(UserConfigure.CONTENT_URI, "changeExtremePowerMode", null, new Bundle());
        assertEquals("enhance", GlobalFeatureConfigureHelper.getUserConfigure(context));
        // Defaulting to 1 makes a missing secure setting fail the check.
        assertEquals(0, Settings.Secure.getInt(context.getContentResolver(), "EXTREME_POWER_MODE_ENABLE", 1));
    }

    @Test
    public void appPolicyTakesCloudRowThenCloudDefault() {
        Context context = RuntimeEnvironment.getApplication();
        userRows(context);
        // Only chat gets a cloud app row, with k_delay 20.
        ContentValues cloudApp = new ContentValues();
        cloudApp.put("pkgName", "com.example.chat");
        cloudApp.put("k_delay", 20);
        context.getContentResolver().insert(CloudAppConfigure.CONTENT_URI, cloudApp);
        ContentValues cloudDefault = new ContentValues();
        // The cloud default sets k_delay to -1 for apps without their own cloud row.
        cloudDefault.put("name", "k_delay");
        cloudDefault.put("value", "-1");
        GlobalFeatureConfigureHelper.setCloudFeatures(context, Collections.singletonList(cloudDefault));

        Bundle chat = PowerKeeperAppConfigure.createOne(context, 0, "com.example.chat")
                .toKillProcessAppRuleCheckerParams();
        // Chat's cloud row yields policy 2 with its 20-minute delay, while music falls to the
        // cloud default and gets policy 3.
        assertEquals(2, chat.getInt("POLICY"));
        assertEquals(20, chat.getInt("DELAY_PERIOD_MINUTE"));
        Bundle music = PowerKeeperAppConfigure.createOne(context, 0, "com.example.music")
                .toKillProcessAppRuleCheckerParams();
        assertEquals(3, music.getInt("POLICY"));
    }

    @Test
    public void searchStatusAnswersFromTheStoredState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File thermal = mFolder.newFolder();
        // A "config" file must exist under the thermal data path; the property value ends with a
        // separator so the path joins directly.
        Files.write(new File(thermal, "config").toPath(), "mode".getBytes());
        miui.os.SystemProperties.set("vendor.sys.thermal.data.path", thermal.getPath() + "/");
        SimpleSettings.Misc.putString(context, "key_thermal_cloud_switch", "1");
        SimpleSettings.Misc.putBoolean(context, "power_save_search", true);

        // Both method calls go to the status provider's uri and answer under a key equal to the
        // method name.
        assertTrue(context.getContentResolver().call(PowerKeeperStatusFakeProvider.URI,
                "warmControlModeSupported", null, null).getBoolean("warmControlModeSupported"));
        assertTrue(context.getContentResolver().call(PowerKeeperStatusFakeProvider.URI,
                "Misc.getBoolean", "power_save_search", null).getBoolean("Misc.getBoolean"));
        // A key never stored reads false.
        assertFalse(context.getContentResolver().call(PowerKeeperStatusFakeProvider.URI,
                "Misc.getBoolean", "unset_key", null).getBoolean("Misc.getBoolean"));

        // With the cloud switch at 0, support turns off, and the configure provider's own uri
        // answers the same method.
        SimpleSettings.Misc.putString(context, "key_thermal_cloud_switch", "0");
        assertFalse(context.getContentResolver().call(PowerKeeperConfigure.CONTENT_URI,
                "warmControlModeSupported", null, null).getBoolean("warmControlModeSupported"));
    }
}
