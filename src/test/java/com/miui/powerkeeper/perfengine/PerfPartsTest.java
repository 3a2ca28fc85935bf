/*
 * Robolectric tests that drive three performance features through the entry points the app itself
 * uses, then check the settings, properties and counters those features leave behind. The
 * perfshielder test has a local cloud server serve a profile and reads the values back from
 * Settings.System. The union power test starts UnionPowerService, then the TraceExtensionService
 * it asked to start, and counts collections run on the background looper. The overlay test creates
 * PeATraceService and clicks the trace button in the view it added to the window manager. Each
 * assertion comes after the looper that the work was posted to has been idled.
 */
package com.miui.powerkeeper.perfengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.cloudcontrol.CloudUpdateHideMode;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.millet.ShadowStaticWallpaper;
import com.miui.powerkeeper.perfshielder.PerfshielderCloudUpdate;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.unionpower.UnionPowerService;
import com.miui.powerkeeper.unionpower.traceextension.TraceExtensionService;
import com.miui.powerkeeper.utils.Utils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import cloudserver.LocalCloudServer;

/** Perfshielder, union power and the ATrace overlay, each reached as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox, so that the union power switches are read fresh from the properties set here.
@Config(shadows = ShadowStaticWallpaper.class)
public class PerfPartsTest {
    /**
     * A fresh directory for each test, used as the local cloud server's storage and removed
     * afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Reads a Settings.System value as stored for USER_CURRENT, which is the user the cloud
     * update's writes are checked under.
     */
    private static String current(Application app, String key) {
        return Settings.System.getStringForUser(app.getContentResolver(), key, UserHandle.USER_CURRENT);
    }

    /** A perf_shielder cloud profile writes the perf_* Settings.System keys. */
    @Test
    public void perfshielderCloudConfigWritesSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Points the static app context held by Utils at this test's application before any cloud
        // code runs.
        Utils.APP_CONTEXT = app;
        LocalCloudServer server = new LocalCloudServer(mFolder.newFolder());
        try {
            // Each module's settings travel as a JSON string inside the profile string.
            JSONObject profile = new JSONObject()
                    .put("perf_shielder_SPTM", new JSONObject().put("perf_sptm_enable", "false").toString())
                    .put("perf_shielder_RTMODE", new JSONObject().put("perf_rt_enable", "true").toString());
            // The server answers query/perf_shielder with msgCode 200, upid "11" and the profile;
            // the upid is expected back as the value of the perf_shielder_SPTM key.
            server.put("query/perf_shielder", new JSONObject().put("msgCode", 200).put("upid", "11")
                    .put("profile", profile.toString()).toString());
            // The test intent sets the MD5 address to the local server's "query?" URL, so the
            // update's requests reach that server.
            CloudUpdateHideMode.setTestFunc(app, new Intent(Constants.TEST_INTENT_ACTION)
                    .putExtra(Constants.TEST_UPDATE_MD5_ADDR, server.url() + "query?"));

            // The assertions read results as soon as this returns, with no looper idled, so the
            // writes they check have already happened by then.
            PerfshielderCloudUpdate.startCloudUpdate(app, true);

            assertEquals("false", current(app, "perf_sptm_enable"));
            assertEquals("11", current(app, "perf_shielder_SPTM"));
            assertEquals("true", current(app, "perf_rt_enable"));
            // Four requests reach the local server during the one update, so a change in how the
            // update queries would change this count.
            assertEquals(4, server.requests().size());
        } finally {
            server.stop();
        }
    }

    /** Union power and trace extension start under their properties; the daily count holds. */
    @Test
    public void unionPowerStartsTraceExtensionAndCountsCollections() {
        Application app = RuntimeEnvironment.getApplication();
        // Both switches are set before the service is built, because they are read when it starts.
        SystemProperties.set("persist.sys.unionpower.enable", "true");
        SystemProperties.set("persist.sys.unionpower.traceextension", "true");
        // The trace extension config turns the function on with a count of 2, which caps the
        // collections seen below at two out of three posts.
        SimpleSettings.Misc.putString(app, "trace_extension",
                "{\"funcSwitch\":true,\"count\":2,\"doze_period\":0}");

        UnionPowerService union = Robolectric.buildService(UnionPowerService.class).create()
                .startCommand(0, 1).get();
        // A non-null mCore shows that the core was created while the enable property was true.
        assertNotNull(ReflectionHelpers.getField(union, "mCore"));
        Intent started;
        // Other services may be started first, so earlier intents are skipped until
        // TraceExtensionService's intent comes up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!TraceExtensionService.class.getName().equals(started.getComponent().getClassName()));
        // Builds the service with the same intent that was used to start it, so it sees what the
        // starter put in it.
        Robolectric.buildService(TraceExtensionService.class, started).create().startCommand(0, 1);
        Looper background = BackgroundThread.getHandler().getLooper();
        // Setup work the service posted to the background looper runs here, before any actions are
        // registered.
        shadowOf(background).idle();

        AtomicInteger collected = new AtomicInteger();
        HashMap<Integer, Runnable> actions = new HashMap<>();
        // Action key 0 only counts its runs, so the counter equals the number of collections that
        // were carried out.
        actions.put(0, collected::incrementAndGet);
        TraceExtensionService.registerActions("thermal", actions);
        // Three posts against a count of 2: the collected total of 2 shows that the third post was
        // refused.
        for (int i = 0; i < 3; i++) {
            TraceExtensionService.postCollection("thermal", 0);
        }
        shadowOf(background).idle();
        assertEquals(2, collected.get());
    }

    /** The overlay's trace button turns atrace on through mcd_init, and off again. */
    @Test
    public void atraceOverlayTogglesAtrace() {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the service adds its overlay to the WindowManager; get(0) relies on that
        // overlay being the first view added in this sandbox.
        Robolectric.buildService(PeATraceService.class).create();
        WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        View overlay = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().get(0);
        ATraceButton trace = overlay.findViewById(R.id.tr_btn);

        // Click handling finishes on the main looper, so that looper is idled before the button
        // state is read.
        trace.processClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trace.isChecked());
        // Turning tracing on writes "sudebug atrace 1" and starts mcd_init through ctl.start;
        // turning it off writes "sudebug atrace 0". ctl.start is not checked again after the
        // second click because it still holds its earlier value.
        assertEquals("sudebug atrace 1", SystemProperties.get("mcd.extra.params"));
        assertEquals("mcd_init", SystemProperties.get("ctl.start"));

        trace.processClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(trace.isChecked());
        assertEquals("sudebug atrace 0", SystemProperties.get("mcd.extra.params"));
    }
}
