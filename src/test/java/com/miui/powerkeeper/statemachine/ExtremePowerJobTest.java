/*
 * Robolectric tests of extreme power mode, driven through the user's power-setting choice and
 * battery broadcasts, with assertions on the event aggregator, the master sync flag, the
 * `sys.power.extreme` property and package enabled states. Each test sets the static
 * international-build flag and starts the state machine, then runs queued controller work with
 * `idleControllers` before each assertion. `tearDown` undoes the flag and the singletons so every
 * test starts from a fresh state machine.
 */
package com.miui.powerkeeper.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.SystemProperties;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.ShadowPackageMonitorPackageManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class ExtremePowerJobTest {

    @After
    public void tearDown() {
        // The flag is a static field, so it outlives the test unless put back here.
        ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_INTERNATIONAL_BUILD", false);
        // Clears the singletons the state machine created, so the next test's `start` builds new
        // ones.
        StateMachineTestSupport.resetSingletons();
    }

    @Test
    public void extremeModeTurnsTogglesOffAndChargingTo30RestoresThem() {
        Application app = RuntimeEnvironment.getApplication();
        // Both tests need the international-build branch, so the flag is set before the state
        // machine starts and reads it.
        ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_INTERNATIONAL_BUILD", true);
        // Sync starts on, so the test can see extreme mode turn it off and the exit turn it back
        // on.
        ContentResolver.setMasterSyncAutomatically(true);
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        EventsAggregator events = PowerKeeperManager.getInstance().getEventsAggregator();

        // the user picks extreme power mode in the power settings
        GlobalFeatureConfigureHelper.setUserConfigure(app, "ultimate_extra");
        StateMachineTestSupport.idleControllers();
        // Choosing `ultimate_extra` enables extreme mode, which turns master sync off and sets the
        // system property to "true".
        assertTrue(events.isExtremePowerEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals("true", SystemProperties.get("sys.power.extreme"));

        // charging from below 30 % up to 30 % ends it
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        // Two passes: the first lets the battery broadcast be received, the second runs the work
        // that receiving it queued.
        StateMachineTestSupport.idleControllers();
        StateMachineTestSupport.idleControllers();
        // Level 30 of scale 100 while charging on AC ends the mode, and the temperature extra of
        // 300 is in tenths of a degree, so 30.0 °C.
        assertFalse(events.isExtremePowerEnabled());
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals("false", SystemProperties.get("sys.power.extreme"));
        // Leaving the mode by charging is recorded once in the shared preferences, so the count
        // goes from 0 to 1.
        assertEquals(1, SharedPrefUtil.getInstance(app).getIntValue("extreme_mode_exit_notify_count", 0));
    }

    /** As the system's package manager: changing the state of a package that is not installed throws. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowUnknownPackageManager extends ShadowPackageMonitorPackageManager {
        /**
         * Mirrors the system: looks the package up first and turns `NameNotFoundException` into
         * `IllegalArgumentException`, and only an installed package reaches the parent shadow.
         */
        @Implementation
        protected void setApplicationEnabledSetting(String packageName, int newState, int flags) {
            try {
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalArgumentException("Unknown package: " + packageName);
            }
            super.setApplicationEnabledSetting(packageName, newState, flags);
        }
    }

    /**
     * Only `com.miui.systemAdSolution` is installed, while the stored list adds a package that is
     * not, so disabling the missing one throws under the shadow above.
     */
    @Test
    @Config(shadows = ShadowUnknownPackageManager.class)
    public void aListedPackageThatIsNotInstalledLeavesTheOthersDisabledAndRestored() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_INTERNATIONAL_BUILD", true);
        PackageInfo ads = new PackageInfo();
        ads.packageName = "com.miui.systemAdSolution";
        ads.applicationInfo = new ApplicationInfo();
        ads.applicationInfo.packageName = ads.packageName;
        // Installing through the shadow package manager makes `getPackageInfo` succeed for this
        // package, so the shadow lets its state change through.
        shadowOf(app.getPackageManager()).installPackage(ads);
        // the cloud list names a package that this device does not have; the set holds it before
        // the installed one
        SharedPrefUtil.getInstance(app).setStringValue("extreme_disable_components_params", "com.example.weather");
        // The list is stored before `start` so the extreme controller reads it when it starts.
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();

        GlobalFeatureConfigureHelper.setUserConfigure(app, "ultimate_extra");
        StateMachineTestSupport.idleControllers();
        // The failure on the missing package does not stop the installed one from being disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting(ads.packageName));

        // Moving to `middle` leaves extreme mode, and the installed package is enabled again even
        // though restoring the missing one throws once more.
        GlobalFeatureConfigureHelper.setUserConfigure(app, "middle");
        StateMachineTestSupport.idleControllers();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getApplicationEnabledSetting(ads.packageName));
    }
}
