/*
 * Covers the screens built on android.preference: the hidden app list with its tabs and sections,
 * the hide mode level with its concealed ultimate choice, the power checker detail button, the app
 * invisible picker and the master switch. Fake packages, explicit intents and looper waiting come
 * from ExtremePowerScreensTest; tap and rowOf are local helpers. Most tests seed packages or
 * settings, build the activity, wait for its loader, act through preference clicks or adapter
 * rows, then check stored settings, started activities or started services.
 */
package com.miui.powerkeeper.ui;

import static com.miui.powerkeeper.ui.ExtremePowerScreensTest.idleUntil;
import static com.miui.powerkeeper.ui.ExtremePowerScreensTest.installApp;
import static com.miui.powerkeeper.ui.ExtremePowerScreensTest.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.UserConfigureHelper;
import com.miui.powerkeeper.ui.model.AndroidUtils;
import com.miui.powerkeeper.ui.model.PowerCheckerType;
import com.miui.powerkeeper.ui.view.ButtonPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    /**
     * performClick with the screen is the framework preference click path; the looper is drained
     * afterwards so posted work runs before assertions.
     */
    private static void tap(PreferenceActivity activity, String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row showing this app label, or -1. */
    static int rowOf(ListView list, String label) {
        // Each row is built with a fresh getView call rather than taken from the screen, so this
        // works without layout; header rows have no app_name view and are skipped by the null
        // check.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.widget.TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.app_name);
            if (name != null && label.equals(name.getText().toString())) return i;
        }
        return -1;
    }

    @Test
    public void hiddenAppTabsListInstalledAppsBySectionAndOpenTheirConfigure() throws Exception {
        installApp("com.example.user", false);
        installApp("com.example.sys", true);
        Application app = RuntimeEnvironment.getApplication();
        HiddenAppsContainerManagementActivity activity = Robolectric.buildActivity(
                HiddenAppsContainerManagementActivity.class,
                resolved("miui.intent.action.POWER_HIDE_MODE_APP_LIST")).setup().get();
        assertEquals(2, activity.getActionBar().getTabCount());
        assertEquals(app.getString(R.string.tab_text_non_system), activity.getActionBar().getTabAt(0).getText());

        ListView list = activity.findViewById(R.id.apps_list);
        // The adapter can stay null until the loader delivers, so both the null check and a
        // nonzero count are awaited.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // the non-system tab: one "Suggested" section holding the user apps, not the system one
        assertEquals(-1, rowOf(list, "App sys"));
        // The click goes to a row view built by the adapter, so the click handler must be attached
        // to the row view itself.
        list.getAdapter().getView(rowOf(list, "App user"), null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HiddenAppsConfigActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.user", started.getStringExtra("package_name"));

        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The second tab's fragment is found by its "tag-1" tag, and its own apps_list is awaited
        // separately.
        ListView sysList = (ListView) activity.getFragmentManager().findFragmentByTag("tag-1").getView()
                .findViewById(R.id.apps_list);
        idleUntil(() -> sysList.getAdapter().getCount() > 0);
        // Greater than zero rather than zero or more, because position 0 holds a section header.
        assertTrue(rowOf(sysList, "App sys") > 0);
        assertEquals(-1, rowOf(sysList, "App user"));
    }

    @Test
    public void hiddenAppListPutsDefaultAndChangedAppsInTheirOwnSections() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // "miuiAuto" is the suggested setting and stays in the suggested section; "restrictBg"
        // marks the app as changed.
        String[][] rows = {{"com.example.kept", "miuiAuto"}, {"com.example.changed", "restrictBg"}};
        for (String[] row : rows) {
            installApp(row[0], false);
            ContentValues values = new ContentValues();
            values.put("userId", app.getUserId());
            values.put("pkgName", row[0]);
            values.put("bgControl", row[1]);
            UserConfigureHelper.updateToTable(app, values);
        }
        HiddenAppsContainerManagementActivity activity = Robolectric.buildActivity(
                HiddenAppsContainerManagementActivity.class,
                resolved("miui.intent.action.POWER_HIDE_MODE_APP_LIST")).setup().get();
        ListView list = activity.findViewById(R.id.apps_list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Returns the header title at a row, or null for app rows that lack header_title.
        java.util.function.IntFunction<String> header = row -> {
            TextView title = list.getAdapter().getView(row, null, list).findViewById(R.id.header_title);
            return title == null ? null : title.getText().toString();
        };
        // "Changed by you" comes first with the changed app alone, then "Suggested" with the kept one
        assertEquals("Changed by you", header.apply(0));
        // The expected layout is header at 0, changed app at 1, "Suggested" header at 2, then the
        // kept app after it.
        assertEquals(1, rowOf(list, "App changed"));
        assertEquals("Suggested", header.apply(2));
        assertTrue(rowOf(list, "App kept") > 2);
    }

    @Test
    public void hideModeLevelUnlocksUltimateAfterFiveTapsAndSavesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<PowerHideModeActivity> controller =
                Robolectric.buildActivity(PowerHideModeActivity.class).setup();
        PowerHideModeActivity activity = controller.get();
        // The preferences are added after a load, so the test waits for one of them before
        // asserting that ultimate is still hidden.
        idleUntil(() -> activity.findPreference("power_config_disable") != null);
        assertNull(activity.findPreference("power_config_ultimate"));

        // Five taps on the enhance choice are what reveal the ultimate choice.
        for (int i = 0; i < 5; i++) {
            tap(activity, "power_config_enhance");
        }
        assertNotNull(activity.findPreference("power_config_ultimate"));
        tap(activity, "power_config_ultimate");
        // Checking ultimate must uncheck enhance, so the level choices behave as a single choice.
        assertTrue(((CheckBoxPreference) activity.findPreference("power_config_ultimate")).isChecked());
        assertFalse(((CheckBoxPreference) activity.findPreference("power_config_enhance")).isChecked());

        // The level is stored on pause and may be written off the main thread, so the test waits
        // for "ultimate" instead of reading it once.
        controller.pause();
        idleUntil(() -> "ultimate".equals(GlobalFeatureConfigureHelper.getUserConfigure(app)));
    }

    @Test
    public void powerCheckerDetailRecordsTimeAndOpensConfigOrKillsTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        PowerCheckerType recent = new PowerCheckerType();
        recent.setPackageName("com.example.drain");
        // For the recent type, the button records a config time for the package and opens
        // HiddenAppsConfigActivity with the label passed through.
        recent.setTimeType(PowerCheckerType.TYPE_RECENTLY);
        Intent intent = new Intent(app, PowerCheckerConfigAppActivity.class)
                .putExtra("package_name", "com.example.drain")
                .putExtra("package_label", "Drain")
                .putExtra("power_checker_type", recent);
        PowerCheckerConfigAppActivity activity = Robolectric.buildActivity(
                PowerCheckerConfigAppActivity.class, intent).setup().get();
        ButtonPreference button = (ButtonPreference) activity.findPreference("state_button");
        ListView list = activity.getListView();
        // getView with a null convert view builds the button view; the click goes to that view,
        // not to the preference.
        button.getView(null, list).performClick();
        assertTrue(AndroidUtils.getAppConfigTime(app, "com.example.drain") > 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HiddenAppsConfigActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Drain", started.getStringExtra("package_label"));

        PowerCheckerType running = new PowerCheckerType();
        running.setPackageName("com.example.drain");
        running.setTimeType(PowerCheckerType.TYPE_RUNNING);
        // The same intent is reused with the running type; the button then disables itself and no
        // activity is started.
        intent.putExtra("power_checker_type", running);
        activity = Robolectric.buildActivity(PowerCheckerConfigAppActivity.class, intent).setup().get();
        button = (ButtonPreference) activity.findPreference("state_button");
        button.getView(null, activity.getListView()).performClick();
        assertFalse(button.isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ShadowUserPackagesActivityThread.class)
    public void appInvisibleHidesTheCheckedAppForTheUser() throws Exception {
        installApp("com.example.hideme", false);
        // also installed in XSpace (user 999): not offered, so never disabled
        installApp("com.example.twin", false);
        ShadowUserPackagesActivityThread.installForUser("com.example.twin", 999);
        Application app = RuntimeEnvironment.getApplication();
        AppInvisibleActivity activity = Robolectric.buildActivity(AppInvisibleActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.apps_list);
        // a header and the two third-party apps: this one and the app itself
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(-1, rowOf(list, "App twin"));
        int row = rowOf(list, "App hideme");
        list.getAdapter().getView(row, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After one selection the title shows the selected count formatted with 1.
        assertEquals(app.getString(R.string.selected_items, 1), activity.mTitleView.getText().toString());

        // OK disables each selected app as user-disabled, leaves the unlisted twin at its default
        // state and finishes the activity.
        activity.findViewById(R.id.ok).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                app.getPackageManager().getApplicationEnabledSetting("com.example.hideme"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getApplicationEnabledSetting("com.example.twin"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void masterSwitchSendsDisableStateToTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The property value "1" is what makes the master switch start checked.
        SystemProperties.set("persist.sys.powerkeeper", "1");
        PowerOptimizeActivity activity = Robolectric.buildActivity(PowerOptimizeActivity.class).setup().get();
        CheckBoxPreference master = (CheckBoxPreference) activity.findPreference("key_powerkeeper");
        assertTrue(master.isChecked());

        tap(activity, "key_powerkeeper");
        // Turning the switch off first shows a confirmation; only the positive button applies the
        // change.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming writes "0" to the property, starts the background service with the
        // "disable_state" action last, and disables the configure row.
        assertEquals("0", SystemProperties.get("persist.sys.powerkeeper"));
        java.util.List<Intent> services = shadowOf(app).getAllStartedServices();
        Intent service = services.get(services.size() - 1);
        assertEquals("disable_state", service.getAction());
        assertEquals("com.miui.powerkeeper.PowerKeeperBackgroundService", service.getComponent().getClassName());
        assertFalse(activity.findPreference("key_powerconfigure").isEnabled());
    }
}
