/*
 * Drives three controllers from their triggers. A bg-idle rule takes away the run-in-background
 * app op. A cluster policy writes a uid into the migt affinity nodes under a temporary sys root,
 * with one node for the foreground and another for the background. Audio disguise is switched on
 * by cloud config, records a background app's silent session after two reports, and clears it when
 * the app comes to the foreground. Each step waits with waitFor and then asserts, so a timeout
 * fails on the assertion.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.IProcessObserver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.powerkeeper.controller.AudioDisguiseController;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ShadowSysNodes;

import miui.process.ProcessManager;
import miui.process.RunningProcessInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPackageMonitorPackageManager.class, ShadowSysNodes.class},
        instrumentedPackages = "com.miui.powerkeeper.utils")
public class RemainingControllersJobTest extends ManagerJobsBase {
    @Rule
    public TemporaryFolder mSys = new TemporaryFolder();

    // Tries up to 100 times, idling the main looper and sleeping 20 ms each time (about 2 s). It
    // returns quietly on timeout and leaves the failure to the caller's assertion.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Reads a migt parameter node under the shadowed sys root. A node not yet written reads as "",
    // so waitFor keeps polling instead of throwing.
    private static String node(String name) {
        try {
            return new String(Files.readAllBytes(ShadowSysNodes.node("/sys/module/migt/parameters/" + name).toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Background idle, cluster affinity and audio disguise, each from its trigger. */
    @Test
    public void controllersActOnTheirTriggers() throws Exception {
        // Set before startApp, so every node the controllers write lands in the temporary folder.
        ShadowSysNodes.sRoot = mSys.getRoot();
        install("com.example.idle", 10092);
        install("com.example.game", 10091);
        install("com.example.music", 10093);
        // The music app's process (pid 5151, uid 10093) is in the running list before start. It is
        // the pid the audio reports and the foreground change use later.
        RunningProcessInfo music = new RunningProcessInfo();
        music.mPid = 5151;
        music.mUid = 10093;
        music.mPkgList = new String[] {"com.example.music"};
        ProcessManager.sRunningProcesses.add(music);
        PowerKeeperManager manager = startApp();
        IProcessObserver activities = ReflectionHelpers.getField(manager.getProcessObserver(), "mProcessObserver");

        // Background idle: the bg-idle rule restricts the app, which loses its run-in-background op.
        manager.getBkGroundIdleRuleChecker().enable();
        manager.getBgIdleController().enable();
        Bundle restrict = new Bundle();
        restrict.putInt(AppRuleChecker.KEY_POLICY, AppRuleChecker.POLICY_CONTROL_DISABLE_ALWAYS);
        // Uid 10092 gets POLICY_CONTROL_DISABLE_ALWAYS. The app op is expected to go to
        // MODE_IGNORED.
        manager.getBkGroundIdleRuleChecker().setUidPolicy(10092, restrict);
        AppOpsManager appOps = mApp.getSystemService(AppOpsManager.class);
        waitFor(() -> appOps.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_RUN_ANY_IN_BACKGROUND, 10092,
                "com.example.idle") == AppOpsManager.MODE_IGNORED);
        assertEquals(AppOpsManager.MODE_IGNORED, appOps.unsafeCheckOpRawNoThrow(
                AppOpsManager.OPSTR_RUN_ANY_IN_BACKGROUND, 10092, "com.example.idle"));

        // Cluster affinity: a restricted app goes to the middle cluster in the foreground and to the
        // little one in the background.
        manager.getAppClusterController().enable();
        manager.getAppClusterController().setUidPolicy(10091, 1);
        // Pid 6161 is arbitrary. The uid is what ends up in the node.
        activities.onForegroundActivitiesChanged(6161, 10091, true);
        waitFor(() -> node("add_mclus_affinity_uidlist").equals("10091"));
        assertEquals("10091", node("add_mclus_affinity_uidlist"));
        activities.onForegroundActivitiesChanged(6161, 10091, false);
        waitFor(() -> node("add_lclus_affinity_uidlist").equals("10091"));
        // Going to the background removes the uid from the middle-cluster list and adds it to the
        // little-cluster list.
        assertEquals("10091", node("del_mclus_affinity_uidlist"));
        assertEquals("10091", node("add_lclus_affinity_uidlist"));

        // Audio disguise: the cloud config switches it on; audio held past its period in the
        // background is paused, and resumed when the app comes to the foreground.
        AudioDisguiseController audio = manager.getAudioDisguiseController();
        // Turns the feature on through the cloud config, then a cloud_update intent makes the app
        // read it.
        SimpleSettings.Misc.putString(mApp, "audio_active_control", "{\"fucSwitch\":true}");
        startService(new Intent("cloud_update"));
        // A non-null state map shows the controller has been switched on.
        waitFor(() -> audio.getUidSessionIdDisguiseState() != null);
        // Takes the handler of the first audio disguise registrant, through its weak reference
        // refH. This only works after the controller has registered with the aggregator.
        Handler reports = ((java.lang.ref.WeakReference<Handler>) ReflectionHelpers.getField(((List<?>)
                ReflectionHelpers.getField(manager.getEventsAggregator(), "mAudioDisguiseRegistrants")).get(0),
                "refH")).get();
        // the audio server reports the app's session 77 playing silence
        Message.obtain(reports, -27, 10093, 5151, new int[] {77, 0}).sendToTarget();
        // The second report, identical to the first, comes after 7 s of fake time on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Message.obtain(reports, -27, 10093, 5151, new int[] {77, 0}).sendToTarget();
        waitFor(() -> audio.getUidSessionIdDisguiseState().get(10093) != null);
        // The state maps uid to pid to session ids. Here session 77 is under pid 5151.
        assertEquals(List.of(77), audio.getUidSessionIdDisguiseState().get(10093).get(5151));
        // The foreground change for that uid and pid removes the uid's whole entry.
        activities.onForegroundActivitiesChanged(5151, 10093, true);
        waitFor(() -> audio.getUidSessionIdDisguiseState().get(10093) == null);
        assertNull(audio.getUidSessionIdDisguiseState().get(10093));
    }
}
