/*
 * Checks the main page reached from the launcher: the thermal choice writes two settings after
 * confirmation, the extreme saver row turns the mode on and opens its entry screen, and the link
 * rows start activities that resolve. A second test removes the extreme saver feature and sends
 * the mode change broadcast to the page. A third covers the scenario page toggles and their notice
 * to the non-UI controller. Device features are faked through a temp thermal folder, a static
 * feature map edited by reflection, a device name and a registered sensor.
 */
package com.miui.powerkeeper.ui;

import static com.miui.powerkeeper.ui.ExtremePowerScreensTest.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.Preference;
import android.provider.Settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.miui.powerkeeper.provider.SimpleSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launcherOpensTheMainPageWhoseChoicesWriteTheirSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device with a thermal config and the extreme saver
        File thermal = tmp.newFolder("thermal");
        new File(thermal, "config").mkdirs();
        new File(thermal, "config/thermal-normal.conf").createNewFile();
        // The property value ends with a slash, and the empty file sits at
        // config/thermal-normal.conf below it.
        miui.os.SystemProperties.set("vendor.sys.thermal.data.path", thermal.getPath() + "/");
        SimpleSettings.Misc.putString(app, "key_thermal_cloud_switch", "1");
        // The feature map is static and edited by reflection; the first test adds the extreme
        // saver key and the second removes it, so each sets the state it needs.
        HashMap<String, Object> features = ReflectionHelpers.getStaticField(miui.util.FeatureParser.class, "sFeatures");
        features.put("support_extreme_battery_saver", true);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // The launcher intent must resolve to the entry activity through the manifest.
        assertEquals(PowerKeeperEntryActivity.class.getName(), info.activityInfo.name);
        PowerKeeperEntryActivity activity = Robolectric.buildActivity(PowerKeeperEntryActivity.class,
                launch.setClassName(app, info.activityInfo.name)).setup().get();

        // thermal: performance only after confirmation
        Preference thermalChoice = activity.findPreference("lp_thermal_configure");
        // The change listener is called directly with "performance"; that value brings up a
        // confirmation, and nothing is written until its positive button is pressed.
        thermalChoice.getOnPreferenceChangeListener().onPreferenceChange(thermalChoice, "performance");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("performance", SimpleSettings.Misc.getString(app, "key_thermal_configure", "default"));
        // One confirmed choice lands in two places: the misc setting and the system "warm_control"
        // value.
        assertEquals("performance", Settings.System.getString(app.getContentResolver(), "warm_control"));

        // extreme saver: through the provider call, then its entry screen opens
        Preference extreme = activity.findPreference("extreme_power_config");
        // The click goes through the provider, which sets the secure flag to 1, and then the entry
        // screen is started by action.
        extreme.performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "EXTREME_POWER_MODE_ENABLE", 0));
        assertEquals("miui.intent.action.EXTREME_POWER_ENTRY_ACTIVITY", shadowOf(app).getNextStartedActivity().getAction());

        // links
        activity.findPreference("power_hide_mode_app_list").performClick(activity.getPreferenceScreen());
        Intent appList = shadowOf(app).getNextStartedActivity();
        // The app list link carries a group id of 5 and must resolve to an activity.
        assertEquals(5, appList.getIntExtra("group_id", 0));
        resolved(appList.getAction());
        activity.findPreference("power_config_scenario_policies").performClick(activity.getPreferenceScreen());
        resolved(shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void extremeModeChangeReachesAMainPageWithoutTheExtremeSaver() {
        Application app = RuntimeEnvironment.getApplication();
        // a device without the extreme saver: its category is taken off the page
        HashMap<String, Object> features = ReflectionHelpers.getStaticField(miui.util.FeatureParser.class, "sFeatures");
        features.remove("support_extreme_battery_saver");
        PowerKeeperEntryActivity activity = Robolectric.buildActivity(PowerKeeperEntryActivity.class).setup().get();
        // Without the feature, the extreme saver preference is absent from the page.
        assertNull(activity.findPreference("extreme_power_config"));

        app.sendBroadcast(new Intent("miui.intent.action.EXTREME_POWER_SAVE_MODE_CHANGED")
                .putExtra("EXTREME_POWER_SAVE_MODE_OPEN", true));
        shadowOf(Looper.getMainLooper()).idle();
        // The page stays open after a broadcast saying the mode opened, even though it has no
        // extreme saver row.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scenarioTogglesWriteTheirSettingsAndTellTheNonUiController() {
        Application app = RuntimeEnvironment.getApplication();
        // a device with the pocket sensor and the non-UI mode
        ShadowBuild.setDevice("dipper");
        Sensor pocket = ShadowSensor.newInstance(33171027);
        shadowOf(pocket).setWakeUpFlag(true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(pocket);

        ScenarioPowerSavingActivity activity = Robolectric.buildActivity(ScenarioPowerSavingActivity.class,
                resolved(PowerKeeperEntryActivity.SCENARIO_POLICY_ACTION)).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference sleep = fragment.findPreference("sleep_config_enhance");
        // Unchecking first makes the click turn the choice on, which writes "on" for user 0.
        sleep.setChecked(false);
        sleep.performClick();
        assertEquals("on", SimpleSettings.Misc.getStringForUser(app, "sleep_mode_user", "", 0));

        CheckBoxPreference nonUi = fragment.findPreference("nonui_mode_config");
        // The non-UI choice starts checked; the click stores false for user 0 and sends a
        // broadcast limited to this app's package.
        assertTrue(nonUi.isChecked());
        nonUi.performClick();
        assertFalse(SimpleSettings.Misc.getBooleanForUser(app, "nonui_mode_user", true, 0));
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("intent_action_nonui_setting_changed", sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());
    }
}
