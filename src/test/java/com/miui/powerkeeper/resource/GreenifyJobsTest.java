/*
 * Drives the greenify wakeup analysis end to end. It binds GreenifyService as an app service,
 * creates the onetrack manager, and feeds one suspend reason and one alarm wakeup into the service
 * interface. It then sends the scheduled "fgbgalarm" pending intent and checks that the reason
 * reached some tracker's recorded event parameters. Work runs on both the main looper and the
 * background thread, so each is idled after the step that posts to it.
 */
package com.miui.powerkeeper.resource;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.millet.ShadowStaticWallpaper;
import com.miui.powerkeeper.resource.bigdata.resourcelight.GreenifyService;
import com.miui.powerkeeper.resource.bigdata.resourcelight.IGreenifyService;
import com.miui.powerkeeper.resource.bigdata.resourcelight.PowerOnetrackManager;
import com.miui.powerkeeper.tracker.Tracker;
import com.miui.powerkeeper.tracker.TrackerManager;
import com.xiaomi.onetrack.OneTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** Greenify wakeup analysis, bound as the onetrack manager binds it at boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStaticWallpaper.class)
public class GreenifyJobsTest extends ManagerJobsBase {

    /** The wakeups the system reports are counted and go to the tracker with the period's upload. */
    @Test
    public void wakeupReasonsAreReported() throws Exception {
        // Device name and upload preference are set before binding and onCreate, so those steps
        // see them.
        ShadowBuild.setDevice("liuqin");
        Settings.Secure.putInt(mApp.getContentResolver(), "upload_log_pref", 1);
        bindAppService(GreenifyService.class);
        PowerOnetrackManager.getInstance().onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        IGreenifyService greenify = PowerOnetrackManager.getInstance().getGreenifyServiceManager();

        Bundle reason = new Bundle();
        reason.putString("reason", "qcom,glink-smem-native-xprt-modem");
        greenify.triggerGreenifyEngineFromSuspend(reason);
        Bundle alarm = new Bundle();
        alarm.putInt("uid", 10095);
        alarm.putString("type", "walarm");
        greenify.triggerGreenifyEngineFromDetailsWakeUp(alarm);
        Looper background = BackgroundThread.getHandler().getLooper();
        // The trigger calls hand their work to the background thread; idling it runs that work
        // before the alarm is sent.
        shadowOf(background).idle();

        AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            // Only pending intents with the "fgbgalarm" action are sent, which triggers the
            // period's upload without waiting for the alarm time.
            if ("fgbgalarm".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                scheduled.operation.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the background thread two seconds of clock time for upload work posted with a
        // delay.
        shadowOf(background).idleFor(Duration.ofSeconds(2));

        // Trackers and their OneTrack clients are read by reflection, and parameters are scanned
        // by the event-name index; any parameter containing the suspend reason counts, and
        // trackers without a client are skipped.
        Map<?, Tracker> trackers = ReflectionHelpers.getField(TrackerManager.getInstance(mApp), "mTrackerMap");
        boolean reported = false;
        for (Tracker tracker : trackers.values()) {
            OneTrack oneTrack = ReflectionHelpers.getField(tracker, "mOneTrack");
            for (int i = 0; oneTrack != null && i < oneTrack.mEventNames.size(); i++) {
                reported |= oneTrack.mEventParams.get(i).toString().contains("qcom,glink-smem-native-xprt-modem");
            }
        }
        assertTrue(reported);
    }
}
