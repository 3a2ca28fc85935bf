package com.miui.powerkeeper.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemProperties;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class ExtremePowerJobTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_INTERNATIONAL_BUILD", false);
        StateMachineTestSupport.resetSingletons();
    }

    @Test
    public void extremeModeTurnsTogglesOffAndChargingTo30RestoresThem() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_INTERNATIONAL_BUILD", true);
        ContentResolver.setMasterSyncAutomatically(true);
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        EventsAggregator events = PowerKeeperManager.getInstance().getEventsAggregator();

        // the user picks extreme power mode in the power settings
        GlobalFeatureConfigureHelper.setUserConfigure(app, "ultimate_extra");
        StateMachineTestSupport.idleControllers();
        assertTrue(events.isExtremePowerEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals("true", SystemProperties.get("sys.power.extreme"));

        // charging from below 30 % up to 30 % ends it
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        StateMachineTestSupport.idleControllers();
        StateMachineTestSupport.idleControllers();
        assertFalse(events.isExtremePowerEnabled());
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals("false", SystemProperties.get("sys.power.extreme"));
        assertEquals(1, SharedPrefUtil.getInstance(app).getIntValue("extreme_mode_exit_notify_count", 0));
    }
}
