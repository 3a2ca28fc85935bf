/*
 * Verifies the manager's repeating tick alarm. After the phone state is set and the recorded
 * services are started and settled, the shadow alarm manager is scanned for the alarm whose
 * pending intent carries ACTION_ALARM. Its interval must be five minutes. The alarm is then fired,
 * and exactly one message must reach a recorder registered for alarm events.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.miui.powerkeeper.event.EventsAggregator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The 5-minute tick: the manager keeps a repeating alarm aimed at its background service, and
 * each firing reaches the tick listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTickTest {

    @Test
    public void fiveMinuteAlarmReachesTickListenersThroughTheService() throws Exception {
        CoreTestSupport.phoneState();
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost services = new ServiceHost(app);
        services.startRecordedServices();
        CoreTestSupport.settle();
        CoreTestSupport.Recorder recorder = new CoreTestSupport.Recorder();
        PowerKeeperManager.getInstance(app).getEventsAggregator().registerAlarmHappenListener(recorder);

        // If several scheduled alarms carry ACTION_ALARM the last one found wins; if none does,
        // tick stays null and the interval check throws.
        ShadowAlarmManager.ScheduledAlarm tick = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (PowerKeeperManager.ACTION_ALARM.equals(intent.getAction())) {
                tick = alarm;
            }
        }
        // 5 * 60 * 1000 = 300000 ms, the five-minute period.
        assertEquals(5 * 60 * 1000, tick.getIntervalMs());

        tick.operation.send();
        // The fired intent is aimed at the background service, so the recorded services are
        // started again and the loopers settled before the recorder is read.
        services.startRecordedServices();
        CoreTestSupport.settle();
        assertEquals(1, recorder.heard.size());
        // The recorder writes what, arg1, arg2 and obj joined by spaces, so matching the message
        // code plus a space leaves the arguments unchecked.
        assertTrue(recorder.heard.get(0).startsWith(EventsAggregator.COMMON_MSG_5_MINS_ALARM_HAPPENED + " "));
    }
}
