/*
 * Exercises the app-rule checkers and their controllers against one installed, running uid. The
 * first test switches on five checker and controller pairs, gives every checker the
 * always-restrict policy and polls until the whetstone stub records a kill. It then checks each
 * controller's effect, freezes the uid through the frozen pair and thaws it through the client
 * proxy. The other two tests put the rule in place first with restrictAlways, then check that a
 * controller enabled afterwards applies it and that broadcast control lifts its block on disable.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class AppRulesJobTest extends ManagerJobsBase {
    /** Each controller applies its checker's restrict rule through its service. */
    @Test
    public void controllersApplyTheRestrictRule() throws Exception {
        install("com.example.bg", 10099);
        PowerKeeperManager manager = startApp();
        runningProcess("com.example.bg", 10099);
        // The checker and controller arrays are read in step by index, so their orders must match.
        AppRuleChecker[] checkers = {manager.getLocationAppRuleChecker(), manager.getSensorAppRuleChecker(),
                manager.getBroadcastRuleChecker(), manager.getBkGroundIdleRuleChecker(),
                manager.getKillProcessAppRuleChecker()};
        com.miui.powerkeeper.controller.Controller[] controllers = {manager.getLocationController(),
                manager.getSensorController(), manager.getBroadcastController(),
                manager.getBkGroundIdleController(), manager.getKillProcessController()};
        android.os.Bundle restrict = new android.os.Bundle();
        restrict.putInt(AppRuleChecker.KEY_POLICY, AppRuleChecker.POLICY_CONTROL_DISABLE_ALWAYS);
        for (int i = 0; i < checkers.length; i++) {
            checkers[i].enable();
            if (controllers[i] instanceof com.miui.powerkeeper.controller.BroadcastController) {
                // as broadcastControl/BroadcastControl switches it on
                ((com.miui.powerkeeper.controller.BroadcastController) controllers[i]).enableBroadcastControl();
            } else {
                controllers[i].enable();
            }
        }
        // The policy is set only after every checker and controller is switched on, so each
        // controller is live when its rule changes.
        for (AppRuleChecker checker : checkers) {
            checker.setUidPolicy(10099, restrict);
        }
        // Pumps the main looper until a kill appears in WhetstoneManager.sKilled, giving up after
        // 50 rounds of 20 ms, about one second.
        for (int round = 0; round < 50 && com.miui.whetstone.WhetstoneManager.sKilled.isEmpty(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The loop waits only for the kill, so this extra 200 ms sleep gives the other
        // controllers' effects time to be recorded.
        Thread.sleep(200);
        assertEquals(255, android.location.LocationPolicyManager.from(mApp).getUidPolicy(10099));
        assertNotNull(mRecording.mSensorControlPolicies.get(10099));
        assertNotNull(mRecording.mBroadcastControlStats.get(10099));
        assertEquals(Boolean.TRUE, mRecording.mBGIdleStatus.get(10099));
        // The kill entry is the package, 0 and the uid joined by colons.
        assertTrue(com.miui.whetstone.WhetstoneManager.sKilled.contains("com.example.bg:0:10099"));

        manager.getFrozenAppRuleChecker().enable();
        manager.getFrozenAppController().enable();
        manager.getFrozenAppRuleChecker().setUidPolicy(10099, restrict);
        // The whetstone stub keeps a frozen state per uid: 1 after freezing, 0 after thawing.
        // Integer.valueOf(n).equals keeps the loop going while the entry is still null.
        for (int round = 0; round < 50 && !Integer.valueOf(1).equals(mWhetstone.mUidFrozenStates.get(10099)); round++) {
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(1), mWhetstone.mUidFrozenStates.get(10099)); // frozen

        // A high-priority alarm for the frozen app thaws it.
        PowerKeeperClientProxy proxy = (PowerKeeperClientProxy) mRecording.mPowerKeeperBinder;
        proxy.notifyFrozenAppWakeUpByHighPriorityAlarm(10099);
        for (int round = 0; round < 50 && !Integer.valueOf(0).equals(mWhetstone.mUidFrozenStates.get(10099)); round++) {
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(0), mWhetstone.mUidFrozenStates.get(10099)); // thawed
    }

    /** The checker, switched on, restricts uid always; returns once its rule says so. */
    private static void restrictAlways(AppRuleChecker checker, int uid) throws InterruptedException {
        checker.enable();
        android.os.Bundle restrict = new android.os.Bundle();
        restrict.putInt(AppRuleChecker.KEY_POLICY, AppRuleChecker.POLICY_CONTROL_DISABLE_ALWAYS);
        checker.setUidPolicy(uid, restrict);
        // Returns after 50 polls even if the rule never becomes RULE_RESTRICT_APP; callers then
        // depend on their own assertions.
        for (int round = 0; round < 50 && checker.getAppRule(uid) != AppRuleChecker.RULE_RESTRICT_APP; round++) {
            Thread.sleep(20);
        }
    }

    /** Apps the frozen checker already restricts are frozen when the controller is switched on. */
    @Test
    public void frozenControllerFreezesAnAlreadyRestrictedAppOnEnable() throws Exception {
        // Clears the manager singletons before this test's installs and its start.
        CoreTestSupport.startAfresh(mApp);
        install("com.example.other", 10098); // its event is posted first
        install("com.example.bg", 10099);
        PowerKeeperManager manager = startApp();
        runningProcess("com.example.bg", 10099);
        AppRuleChecker checker = manager.getFrozenAppRuleChecker();
        restrictAlways(checker, 10099);
        // The rule is already set when the controller is switched on, so a freeze can come only
        // from enable applying an existing restriction.
        manager.getFrozenAppController().enable();
        for (int round = 0; round < 50 && !Integer.valueOf(1).equals(mWhetstone.mUidFrozenStates.get(10099)); round++) {
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(1), mWhetstone.mUidFrozenStates.get(10099)); // frozen
    }

    /** Broadcast control: switching it on blocks the restricted app, switching it off lifts the block. */
    @Test
    public void broadcastControlBlocksOnEnableAndUnblocksOnDisable() throws Exception {
        CoreTestSupport.startAfresh(mApp);
        install("com.example.bg", 10099);
        PowerKeeperManager manager = startApp();
        AppRuleChecker checker = manager.getBroadcastRuleChecker();
        restrictAlways(checker, 10099);
        com.miui.powerkeeper.controller.BroadcastController controller = manager.getBroadcastController();
        // This controller is switched on with enableBroadcastControl rather than enable, as in the
        // first test.
        controller.enableBroadcastControl();
        for (int round = 0; round < 50 && mRecording.mBroadcastControlStats.get(10099) == null; round++) {
            Thread.sleep(20);
        }
        assertEquals(Boolean.TRUE, mRecording.mBroadcastControlStats.get(10099)); // blocked

        controller.disableBroadcastControl();
        // There is no polling here, so the unblock must be recorded by the time
        // disableBroadcastControl returns.
        assertEquals(Boolean.FALSE, mRecording.mBroadcastControlStats.get(10099)); // unblocked
    }
}
