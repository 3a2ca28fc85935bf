package com.miui.powerkeeper.perfengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.millet.ShadowStaticWallpaper;
import com.miui.powerkeeper.utils.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import miui.process.IActivityChangeListener;
import miui.process.ProcessManager;

/** The perf engine's game boost, started at boot as the manager starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStaticWallpaper.class)
public class PerfEngineJobTest extends ManagerJobsBase {
    private static final String NODE = "/proc/sys/kernel/sched_boost";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private static void activity(String pkg) throws Exception {
        for (IActivityChangeListener listener : ProcessManager.sActivityChangeListeners) {
            listener.onActivityChanged(null, new ComponentName(pkg, pkg + ".Main"));
        }
    }

    /** The perf data file once the perf worker has written it (it waits 1 s after a restore). */
    private static String perfData(File file, String expected) throws Exception {
        String data = "";
        for (int i = 0; i < 300 && !data.equals(expected); i++) {
            Thread.sleep(10);
            data = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        }
        return data;
    }

    /** A configured game in front in performance mode is boosted; leaving restores the node. */
    @Test
    public void gameBoostWritesPerfDataAndRestores() throws Exception {
        // The whetstone perf data file of the device, here in a temporary folder.
        File perfData = new File(mFolder.getRoot(), "perf_data");
        PeSchedHandler.FILE_PATH = perfData.getPath();
        // A device with a performance mode, which the user has chosen.
        SystemProperties.set("persist.sys.power.default.powermode", "enhance");
        // The cloud config that an earlier update stored under this ROM.
        mApp.getSharedPreferences("com.miui.powerkeeper.perfengine_preferences", 0).edit().putString("ROM_VERSION",
                SystemProperties.get("ro.build.version.incremental", "UNKNOWN")).commit();
        JSONObject param = new JSONObject()
                .put("sched_apps", new JSONArray().put("com.example.game"))
                .put("sched_cmds_relations", new JSONArray().put("1"))
                .put("cmds_collections", new JSONObject().put("sched_cmds1", new JSONArray().put(NODE + "#0#1")));
        JSONObject sched = new JSONObject().put("fucSwitch", "true").put("more_func_switch", "false").put("param", param);
        FileUtil.writeToFile(mApp.getFilesDir() + "/perf_engine.config",
                new JSONObject().put("perf_engine", sched.toString()).toString());

        startApp();
        EventsAggregator.getInstance(mApp).notifyPowerModeListeners("performance");
        startService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(BackgroundThread.getHandler().getLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(ReflectionHelpers.<android.os.HandlerThread>getField(PeCloudManager.getInstance(mApp),
                "mHandlerThread").getLooper()).idle();

        activity("com.example.game");
        assertEquals(NODE + "#1\r\n", perfData(perfData, NODE + "#1\r\n"));
        assertEquals("sudebug sched " + perfData.getPath(), SystemProperties.get("mcd.extra.params"));
        assertEquals("mcd_init", SystemProperties.get("ctl.start"));

        activity("com.miui.home");
        assertEquals(NODE + "#0\r\n", perfData(perfData, NODE + "#0\r\n"));
    }
}
