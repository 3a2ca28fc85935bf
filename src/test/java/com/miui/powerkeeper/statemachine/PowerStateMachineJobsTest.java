/*
 * Drives the power state machine as the app really starts it, through
 * StateMachineTestSupport.start, and checks what follows. The inputs are power profiles, events,
 * broadcasts and settings; the checks cover the current state, the state listeners, the call state
 * and the touch panel's active time. Events and broadcasts only queue work, so each test idles the
 * machine's looper, and the main looper where receivers or handlers run, before it asserts
 * anything. tearDown clears the process singletons so that every test builds a fresh manager and a
 * fresh machine.
 */
package com.miui.powerkeeper.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IInterface;
import android.telephony.TelephonyManager;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.EventMessage;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class PowerStateMachineJobsTest {

    @After
    public void tearDown() {
        // Singletons and controller threads outlive Robolectric's per-test application. Without
        // this reset, the next test would reuse a manager bound to the previous application and
        // could run that test's queued messages.
        StateMachineTestSupport.resetSingletons();
    }

    @Test
    public void profileStateFollowsForegroundGroupAndTellsListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StateMachineTestSupport.start(app);
        PowerKeeperManager manager = PowerKeeperManager.getInstance();
        // The cast gives access to getCurrentState, getPrimaryState and the looper that
        // StateMachineTestSupport.idle needs. The manager's getter is used uncast only for
        // sendEvent.
        PowerStateMachine machine = (PowerStateMachine) manager.getPowerStateMachine();
        List<String> entered = new ArrayList<>();
        // Each entered state's name is appended in order. That lets the test check both the last
        // state entered and that idle_state was passed through on the way.
        manager.registerStateChangedListener(new PowerKeeperInterface.IStateChangedListener() {
            public void onStateEnter(PowerStateMachine.PowerState state) { entered.add(state.getName()); }
            public void onStateExit(PowerStateMachine.PowerState state) { }
        });
        File profile = new File(app.getFilesDir(), "profile.conf");
        try (FileWriter w = new FileWriter(profile)) {
            // Two power groups of type 1: "game" (id 21) lists com.example.game and has one event
            // entry with an empty action list, while "video" (id 22) lists com.example.video and
            // has no event actions.
            w.write("{\"header\":{\"device\":\"robolectric\",\"model\":\"robolectric\",\"md5sum\":\"\"},"
                    + "\"power_group\":["
                    + "{\"group_type\":\"1\",\"group_id\":\"21\",\"group_name\":\"game\","
                    + "\"app_list\":[{\"package_name\":\"com.example.game\"}],"
                    + "\"event_actions\":[{\"event_name\":\"4000\",\"action_list\":[]}]},"
                    + "{\"group_type\":\"1\",\"group_id\":\"22\",\"group_name\":\"video\","
                    + "\"app_list\":[{\"package_name\":\"com.example.video\"}],"
                    + "\"event_actions\":[]}]}");
        }
        manager.notifyUpdatePowerProfile(profile.getPath(), 0);
        manager.getPowerStateMachine().sendEvent(EventMessage.obtain(12));
        // The foreground event carries the game's component, and its package is in group 21's app
        // list, so the machine should move into the "game" state.
        manager.getPowerStateMachine().sendEvent(EventMessage.obtain(100, "foreground",
                new ComponentName("com.example.game", "com.example.game.Main")));
        // sendEvent only queues on the machine's looper. Before this idle the assertions below
        // would still see the previous state.
        StateMachineTestSupport.idle(machine);

        assertEquals("game", machine.getCurrentState().getName());
        assertEquals("game", entered.get(entered.size() - 1));
        assertTrue(entered.contains("idle_state"));
        assertTrue(PowerStateMachine.nativeGetTimeInState(21) >= 0);
        // Group 22 is loaded but never entered, so its time-in-state reads -1, while group 21
        // reads a non-negative time.
        assertEquals(-1, PowerStateMachine.nativeGetTimeInState(22));
        // getPrimaryState maps a package to its group's state, and the id comes from the profile's
        // group_id string.
        assertEquals(21, machine.getPrimaryState("com.example.game").getId());
    }

    @Test
    public void settingSwitchesServiceAndCallStateIsRelayed() {
        Application app = RuntimeEnvironment.getApplication();
        // The miui.whetstone.power service name is registered with the shadow service manager
        // before start, so that a lookup by that name during start finds an entry.
        ShadowServiceManager.addBinderService("miui.whetstone.power", IInterface.class, () -> null);
        PowerStateMachineService service = StateMachineTestSupport.start(app);
        PowerStateMachine machine = (PowerStateMachine) PowerKeeperManager.getInstance().getPowerStateMachine();
        EventsAggregator events = PowerKeeperManager.getInstance().getEventsAggregator();
        assertFalse(events.isInCall());

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", TelephonyManager.EXTRA_STATE_RINGING);
        // The ringing broadcast reaches receivers on the main looper, and what they forward runs
        // on the machine's looper, so both are idled before isInCall is checked.
        app.sendBroadcast(ringing);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StateMachineTestSupport.idle(machine);
        assertTrue(events.isInCall());

        // power_statemachine=false: the proxy asks the service to disable the machine
        SimpleSettings.Misc.putString(app, "power_statemachine", "false");
        // next drains the recorded service starts and keeps the last one for this class; it throws
        // if the proxy started nothing. Changing the setting is what makes the proxy issue that
        // start.
        Intent disable = StateMachineTestSupport.next(shadowOf(app), PowerStateMachineService.class);
        assertEquals(PowerStateMachineService.DISABLE_MACHINE, disable.getAction());
        // Robolectric does not deliver the recorded start to the built service, so the test calls
        // onStartCommand itself. Start ids 2 and 3 follow the 1 that start() used.
        service.onStartCommand(disable, 0, 2);
        StateMachineTestSupport.idle(machine);
        // The mask is private and is read by reflection; the disable and enable commands leave it
        // at 2 and 1 respectively.
        assertEquals(2, (int) ReflectionHelpers.getField(machine, "mStateMachineActionMask"));
        SimpleSettings.Misc.putString(app, "power_statemachine", "true");
        Intent enable = StateMachineTestSupport.next(shadowOf(app), PowerStateMachineService.class);
        assertEquals(PowerStateMachineService.ENABLE_MACHINE, enable.getAction());
        service.onStartCommand(enable, 0, 3);
        StateMachineTestSupport.idle(machine);
        assertEquals(1, (int) ReflectionHelpers.getField(machine, "mStateMachineActionMask"));
    }

    @Test
    public void videoRecordEndIsTakenOnlyFromTheCamera() {
        Application app = RuntimeEnvironment.getApplication();
        StateMachineTestSupport.start(app);
        List<Object> states = new ArrayList<>();
        // Every message the aggregator sends to this handler is handled on the main looper and
        // adds its obj to states. Nothing arrives until that looper is idled.
        android.os.Handler listener = new android.os.Handler(android.os.Looper.getMainLooper(), msg -> states.add(msg.obj));
        PowerKeeperManager.getInstance().getEventsAggregator().registerForVideoRecordState(listener, 1);
        // an app without the vendor permission is refused
        app.sendBroadcast(new Intent("record_end"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Without the permission, the record_end broadcast leaves states empty.
        assertEquals(List.of(), states);
        // the camera, a vendor system app, holds it
        shadowOf(app).grantPermissions("miui.permission.USE_INTERNAL_GENERAL_API");
        app.sendBroadcast(new Intent("record_end"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With the permission granted, the same broadcast yields exactly one message, whose obj is
        // 3.
        assertEquals(List.of(3), states);
    }

    @Test
    public void gameStateSetsTouchActiveTimeWithinPanelRangeAndLeavingRestoresDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the panel's active-time mode 13: default 20, range 10..40, as the device reports it
        miui.util.ITouchFeature.getInstance().mRanges.put(13, new int[] {20, 40, 10});
        // The device list names this build's DEVICE after another entry, so the per-group
        // active-time setting applies on this device.
        SimpleSettings.Misc.putString(app, "group_tp_active_device_list", "other," + android.os.Build.DEVICE);
        // Group 21 (the profile's "game") is given an active time of 50, which lies outside the
        // panel's range set above.
        SimpleSettings.Misc.putString(app, "group_tp_active_time", "[{\"time\":50,\"power_group_id\":21}]");
        StateMachineTestSupport.start(app);
        // Work that start posts to the main looper has to run before the profile is loaded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PowerKeeperManager manager = PowerKeeperManager.getInstance();
        PowerStateMachine machine = (PowerStateMachine) manager.getPowerStateMachine();
        File profile = new File(app.getFilesDir(), "profile.conf");
        try (FileWriter w = new FileWriter(profile)) {
            w.write("{\"header\":{\"device\":\"robolectric\",\"model\":\"robolectric\",\"md5sum\":\"\"},"
                    + "\"power_group\":[{\"group_type\":\"1\",\"group_id\":\"21\",\"group_name\":\"game\","
                    + "\"app_list\":[{\"package_name\":\"com.example.game\"}],\"event_actions\":[]}]}");
        }
        manager.notifyUpdatePowerProfile(profile.getPath(), 0);
        manager.getPowerStateMachine().sendEvent(EventMessage.obtain(12));
        manager.getPowerStateMachine().sendEvent(EventMessage.obtain(100, "foreground",
                new ComponentName("com.example.game", "com.example.game.Main")));
        StateMachineTestSupport.idle(machine);
        // The touch value is set through the main looper after the state change on the machine's
        // looper, so both are idled in this order.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 50 is past the panel's maximum
        assertEquals(40, miui.util.ITouchFeature.getInstance().getTouchModeCurValue(13));

        // com.example.notes is in no group, so this foreground event takes the machine out of
        // "game". Leaving that state puts the panel back to its default of 20.
        manager.getPowerStateMachine().sendEvent(EventMessage.obtain(100, "foreground",
                new ComponentName("com.example.notes", "com.example.notes.Main")));
        StateMachineTestSupport.idle(machine);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(20, miui.util.ITouchFeature.getInstance().getTouchModeCurValue(13));
    }
}
