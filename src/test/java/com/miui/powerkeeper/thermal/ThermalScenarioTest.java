/*
 * Boots ThermalService with a thermal_group setting that puts com.example.game in the game group,
 * then watches scenario ids two ways: through a Handler registered on the EventsAggregator, whose
 * messages carry the id in obj, and through the service's dump output. The game in front must give
 * scenario 3 and another app scenario 0. The static dump helper is shared with the other scenario
 * test classes.
 */
package com.miui.powerkeeper.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The setting.xml asset's two listeners move the scenario when a thermal_group game comes to the front. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class ThermalScenarioTest {

    /** The event hub holds its handlers weakly; the test keeps the ones it registers. */
    private static final java.util.List<Object> sKept = new java.util.ArrayList<>();

    /**
     * Returns its argument so a handler can be wrapped inline; the list is static and never
     * cleared, so each kept handler stays reachable for the rest of the process.
     */
    private static <T> T kept(T handler) {
        sKept.add(handler);
        return handler;
    }

    @Test
    public void foregroundGameMovesTheScenario() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SimpleSettings.Misc.putString(app, "thermal_group", "{\"game\":\"com.example.game\"}");
        ThermalService service = ThermalTestSupport.bootAndStart(app, ThermalService.class);
        List<Object> ids = new ArrayList<>();
        PowerKeeperManager.getInstance().getEventsAggregator().registerScenarioListener(kept(
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        ids.add(msg.obj);
                    }
                }));

        ThermalTestSupport.foreground("com.example.game", 10080);
        ThermalTestSupport.idle();
        // Only the last id is checked, so ids posted before the game came to the front make no
        // difference.
        assertEquals(3, ids.get(ids.size() - 1));
        assertTrue(dump(service, "-sm", "curr").contains("current ScenarioName: 3"));

        // Another app: the wildcard scenario 0 again.
        ThermalTestSupport.foreground("com.example.notes", 10081);
        ThermalTestSupport.idle();
        assertEquals(0, ids.get(ids.size() - 1));
    }

    /**
     * Calls ThermalService's own dump by reflection, since Service.dump is protected; the
     * PrintWriter autoflushes, so out holds all text when invoke returns. Callers pass "-sm",
     * "curr" and look for a line "current ScenarioName: N".
     */
    static String dump(ThermalService service, String... args) throws Exception {
        StringWriter out = new StringWriter();
        Method dump = ThermalService.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class, String[].class);
        dump.setAccessible(true);
        dump.invoke(service, null, new PrintWriter(out, true), args);
        return out.toString();
    }
}
