package com.miui.powerkeeper.statemachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.miui.powerkeeper.PowerKeeperBackgroundService;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.UserCheckManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.utils.PowerKeeperPackageManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's own start for the state machine tests (application, manager, proxy, then the state
 * machine service), and the process singletons that each test drops.
 */
final class StateMachineTestSupport {
    private StateMachineTestSupport() {
    }

    /** The last broadcast sent with this action, or null. */
    static Intent lastBroadcast(Application app, String action) {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The app's own start: application, manager, proxy, then the state machine service. */
    static PowerStateMachineService start(Application app) {
        // the system's sticky battery state: 50 %, on battery
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        ShadowApplication shadow = shadowOf(app);
        next(shadow, PowerKeeperBackgroundService.class);
        // the manager, as PowerKeeperBackgroundService.onCreate builds it; it starts the proxy
        PowerKeeperManager.getInstance(app);
        return Robolectric.buildService(PowerStateMachineService.class,
                next(shadow, PowerStateMachineService.class)).create().startCommand(0, 1).get();
    }

    /** The last start of the service recorded so far. */
    static Intent next(ShadowApplication shadow, Class<?> service) {
        Intent intent;
        Intent last = null;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        if (last == null) {
            throw new AssertionError(service.getSimpleName() + " was not started");
        }
        return last;
    }

    static void idle(PowerStateMachine machine) {
        shadowOf(machine.getLooper()).idle();
    }

    /** Process singletons outlive a test's application; each test starts without them. */
    static void resetSingletons() {
        // the controllers' threads outlive the test too: stop them, so that nothing queued for
        // this test's objects runs in the next one
        android.os.HandlerThread thread = ReflectionHelpers.getStaticField(PowerStateMachineService.class, "sThread");
        if (thread != null) {
            thread.quit();
            ReflectionHelpers.setStaticField(PowerStateMachineService.class, "sThread", null);
        }
        android.os.HandlerThread managerThread = ReflectionHelpers.getStaticField(PowerKeeperManager.class, "sThread");
        if (managerThread != null) {
            managerThread.quit();
            ReflectionHelpers.setStaticField(PowerKeeperManager.class, "sThread", null);
            ReflectionHelpers.setStaticField(PowerKeeperManager.class, "sHandler", null);
        }
        for (Class<?> cls : new Class<?>[] {PowerKeeperManager.class, UserCheckManager.class,
                PowerKeeperPackageManager.class, EventsAggregator.class, PowerStateMachineProxy.class,
                ExtremeScenarioAwareHandler.class, PowerScheduleController.class, MiawareBcasHandler.class,
                DebugLabelSetting.class, CastingHandler.class, CpuDdrHandler.class, NoiseCpuHandler.class,
                DisplayBcbcHandler.class, DisplayCabcHandler.class, DisplayDfpsHandler.class,
                DisplayStandardVideoHandler.class, DisplayFrameSetting.class, DynamicTurboPowerHandler.class,
                PowerModeHandler.class, PowerSaveModeHandler.class, SocOptimizationHandler.class,
                ThermalIECHandler.class, ThermalSwitchHandler.class, SatelliteTelephonyController.class,
                UnactiveMusicAppHandler.class, XiaobaiTestMonitor.class, PhoneSleepModeController.class,
                PadSleepModeController.class}) {
            ReflectionHelpers.setStaticField(cls, "sInstance", null);
        }
        ((android.util.SparseArray<?>) ReflectionHelpers.getStaticField(
                component.ComponentLocator.class, "sComponents")).clear();
    }


    /** Lets the service's controller thread handle what is queued for it. */
    static void idleControllers() {
        shadowOf(PowerStateMachineService.getThread().getLooper()).idle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The alarm scheduled with a broadcast of this action, or null. */
    static org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm(Application app, String action) {
        android.app.AlarmManager alarms = app.getSystemService(android.app.AlarmManager.class);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
