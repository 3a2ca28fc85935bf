/*
 * Checks which settings-search entries PowerKeeperSettingsTree shows by building a tree for one
 * JSON key and value and reading its status, where the assertions use 0 for hidden and 1 for
 * shown. Later steps change the device, its sensors, a system property and a stored setting. Each
 * status call builds a fresh tree, so every check sees the state set before it.
 */
package com.miui.powerkeeper.ui.search.tree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.miui.powerkeeper.provider.SimpleSettings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PowerKeeperSettingsTreeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps one column and value in a JSON object, passes it with null and false to the tree's
     * constructor and returns getStatus; for example, ("resource", "sleep_config_enhance_title")
     * yields 1 here.
     */
    private static int status(String column, String value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new PowerKeeperSettingsTree(app, new JSONObject().put(column, value), null, false).getStatus();
    }

    @Test
    public void searchEntriesAreHiddenAndShownByStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the warm control entry asks the app's provider, which answers no without a thermal config
        assertEquals(0, status("category_origin", "scenario_policies_warmcontrol"));
        // These two categories stay hidden under the test's default environment, before anything
        // is changed.
        assertEquals(0, status("category_origin", "extreme_power_config_mode_category"));
        assertEquals(0, status("category_origin", "pref_config_title"));
        // sleep mode is offered on this (China) build
        assertEquals(1, status("resource", "sleep_config_enhance_title"));

        // the non-UI mode needs the pocket sensor and a device that has the mode
        assertEquals(0, status("resource", "nonui_mode_config_title"));
        ShadowBuild.setDevice("dipper");
        // The sensor type number is used as given; the sensor is marked as wake-up and added to
        // the SensorManager shadow before the next status call builds its tree.
        Sensor pocket = ShadowSensor.newInstance(33171027);
        shadowOf(pocket).setWakeUpFlag(true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(pocket);
        assertEquals(1, status("resource", "nonui_mode_config_title"));
        // Adaptive battery stays hidden even after the device and sensor changes that turned the
        // non-UI mode on.
        assertEquals(0, status("resource", "adaptive_battery_title"));

        // with a thermal config the provider says yes
        java.io.File thermal = tmp.newFolder("thermal");
        // The empty conf file goes under config/ in the temporary folder, which is the layout
        // below the folder path that the property is set to next.
        new java.io.File(thermal, "config").mkdirs();
        new java.io.File(thermal, "config/thermal-normal.conf").createNewFile();
        miui.os.SystemProperties.set("vendor.sys.thermal.data.path", thermal.getPath() + "/");
        // Both the conf file and this switch value are in place before warm control is asked
        // again.
        SimpleSettings.Misc.putString(app, "key_thermal_cloud_switch", "1");
        assertEquals(1, status("category_origin", "scenario_policies_warmcontrol"));
    }
}
