package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.net.NetworkPolicyManager;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import com.miui.powerkeeper.event.EventLogManager;
import com.miui.powerkeeper.statemachine.PowerStateMachine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class FirstNotificationJobTest extends ManagerJobsBase {
    /** In the idle state a notification from a profile group restricts that group's apps. */
    @Test
    public void firstNotificationRestrictsTheGroupInIdleState() throws Exception {
        PowerKeeperManager manager = startWithIdleNotificationGroup();
        PowerStateMachine machine = (PowerStateMachine) manager.getPowerStateMachine();
        settle(machine);
        EventLogManager events = ReflectionHelpers.getField(manager, "mEventLogManager");
        events.sendEventLog(record(70000, 1));
        events.sendEventLog(record(70000, 0)); // screen off: the idle state
        settle(machine);
        manager.notifyNotificationPosted(new StatusBarNotification("com.example.mail", "com.example.mail",
                1, null, 10120, 0, 0, new Notification(), UserHandle.of(0), 0L));
        Object first = ReflectionHelpers.getField(manager, "mFirstNotificationController");
        java.util.Map<String, ?> restricted = null;
        for (int i = 0; i < 50 && (restricted == null || restricted.size() < 2); i++) {
            Thread.sleep(20);
            restricted = ReflectionHelpers.getField(first, "mNtfApps");
        }
        // Every app of the sender's group is put under network restriction, not only the sender.
        assertNotNull(restricted);
        assertEquals(new java.util.HashSet<>(List.of("com.example.mail", "com.example.news")), restricted.keySet());
    }

    /** Leaving the idle state gives each restricted app back the network policy it had before. */
    @Test
    public void leavingIdleGivesEachAppBackItsOwnNetworkPolicy() throws Exception {
        PowerKeeperManager manager = startWithIdleNotificationGroup();
        PowerStateMachine machine = (PowerStateMachine) manager.getPowerStateMachine();
        settle(machine);
        EventLogManager events = ReflectionHelpers.getField(manager, "mEventLogManager");
        Object first = ReflectionHelpers.getField(manager, "mFirstNotificationController");
        // unlocked to the home screen: no control is left running (the manager lives on between tests)
        events.sendEventLog(record(70000, 1));
        events.sendEventLog(record(30006, 0, 1, 0, "com.example.home/.Home"));
        settle(machine);
        for (int i = 0; i < 50 && ReflectionHelpers.getField(first, "mNtfApps") != null; i++) {
            Thread.sleep(20);
        }
        // the user let this app use metered data in the background
        NetworkPolicyManager policies = NetworkPolicyManager.from(mApp);
        policies.setUidPolicy(10121, NetworkPolicyManager.POLICY_ALLOW_METERED_BACKGROUND);
        events.sendEventLog(record(70000, 0)); // screen off: the idle state
        settle(machine);
        manager.notifyNotificationPosted(new StatusBarNotification("com.example.mail", "com.example.mail",
                1, null, 10120, 0, 0, new Notification(), UserHandle.of(0), 0L));
        for (int i = 0; i < 50 && policies.getUidPolicy(10121) != NetworkPolicyManager.POLICY_REJECT_METERED_BACKGROUND; i++) {
            Thread.sleep(20);
        }
        assertEquals(NetworkPolicyManager.POLICY_REJECT_METERED_BACKGROUND, policies.getUidPolicy(10121));

        events.sendEventLog(record(70000, 1)); // unlocked to the home screen: control stops
        events.sendEventLog(record(30006, 0, 1, 0, "com.example.home/.Home"));
        settle(machine);
        for (int i = 0; i < 50 && ReflectionHelpers.getField(first, "mNtfApps") != null; i++) {
            Thread.sleep(20);
        }
        assertEquals(NetworkPolicyManager.POLICY_NONE, policies.getUidPolicy(10120));
        assertEquals(NetworkPolicyManager.POLICY_ALLOW_METERED_BACKGROUND, policies.getUidPolicy(10121));
    }

    /** The app started with one profile group (mail and news) whose idle entry sets idle notification control. */
    private PowerKeeperManager startWithIdleNotificationGroup() throws Exception {
        addPresentService("miui.whetstone.power");
        android.os.SystemProperties.set("persist.sys.powerkeeper", "1");
        install("com.example.mail", 10120);
        install("com.example.news", 10121);
        PowerKeeperManager manager = startApp();
        startService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        JSONObject idleGroup = group(9, 1, "quiet", "com.example.mail", "com.example.news");
        idleGroup.put("event_actions", new JSONArray().put(new JSONObject().put("event_name", "idle_enter")
                .put("action_list", new JSONArray().put(new JSONObject()
                        .put("action_name", "set_idle_notification").put("action_param", "true")))));
        assertTrue(manager.writeUserProfile(new JSONObject().put("power_group",
                new JSONArray().put(idleGroup)).toString()));
        return manager;
    }
}
