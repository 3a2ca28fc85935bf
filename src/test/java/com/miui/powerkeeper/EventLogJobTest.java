/*
 * Feeds event-log records into the manager's EventLogManager and checks where they land. Some
 * records move the power state machine between idle_state and normal_state, another triggers the
 * bound power checker, and getResult over the binder returns the consumption saved to a file
 * before start. The power checker is a dynamic proxy that logs each called method name, bound in
 * place of PowerCheckerService.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miui.powerkeeper.event.EventLogManager;
import com.miui.powerkeeper.powerchecker.IPowerChecker;
import com.miui.powerkeeper.powerchecker.PowerCheckerService;
import com.miui.powerkeeper.statemachine.PowerStateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class EventLogJobTest extends ManagerJobsBase {
    /** Event-log entries drive the state machine and the power checker; getResult. */
    @Test
    public void eventLogEntriesReachTheirHandlers() throws Exception {
        // The drain saved by an earlier run, in the form EventLogHandler writes it.
        FileWriter saved = new FileWriter(new File(mApp.getFilesDir(), "powerconsumption.xml"));
        // A saved consumption file with one package entry; getResult must later return exactly
        // that package.
        saved.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?><header version=\"2\" />"
                + "<power-consumption package=\"com.example.drain\" consumption=\"4200\" time=\"60000\" />");
        saved.close();
        List<String> checks = new ArrayList<>();
        // The proxy answers false for boolean methods and null for all others, recording every
        // method name in checks.
        IPowerChecker checker = (IPowerChecker) java.lang.reflect.Proxy.newProxyInstance(
                IPowerChecker.class.getClassLoader(), new Class<?>[] {IPowerChecker.class},
                (proxy, method, args) -> {
                    checks.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        android.os.Binder checkerBinder = new android.os.Binder();
        // With attachInterface, a local caller's asInterface gets the proxy itself rather than a
        // remote stub.
        checkerBinder.attachInterface(checker, "com.miui.powerkeeper.powerchecker.IPowerChecker");
        bindAs(PowerCheckerService.class, checkerBinder);
        mCheckerBound = true;
        addPresentService("miui.whetstone.power");
        android.os.SystemProperties.set("persist.sys.powerkeeper", "1");

        PowerKeeperManager manager = startApp();
        EventLogManager events = ReflectionHelpers.getField(manager, "mEventLogManager");
        PowerStateMachine machine = (PowerStateMachine) manager.getPowerStateMachine();
        settle(machine);

        events.sendEventLog(record(70000, 1));
        // The two records sent in this order must leave the machine in idle_state, and settle has
        // to run before the state is read.
        events.sendEventLog(record(70000, 0));
        settle(machine);
        assertEquals("idle_state", machine.getCurrentState().getName());
        events.sendEventLog(record(30007, 0, 12, "x", "com.example.app/.Main"));
        settle(machine);
        assertEquals("normal_state", machine.getCurrentState().getName());

        events.sendEventLog(record(2721, 1));
        // The checker proxy is called on the sending thread or already recorded by now, since no
        // settle runs before this check.
        assertTrue(checks.contains("triggerPowerChecker"));

        // getResult is called through IPowerKeeper.Stub.asInterface on the manager's binder, the
        // same path a client uses.
        List<?> result = IPowerKeeper.Stub.asInterface(manager.asBinder()).getResult();
        assertEquals(1, result.size());
        assertEquals("com.example.drain", ((PowerCalculatorResult) result.get(0)).packageName);
    }
}
