/*
 * Drives the night schedule with fixed clock times and checks two things. The first is which edge
 * the registered notifier hears. The second is the alarm set for the next edge. The assertions pin
 * the window from 23:00 to 7:00.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeScheduleManagerTest {

    /**
     * Fixes the date and zeroes seconds and milliseconds, so a computed trigger time can be
     * compared exactly with the alarm's.
     */
    private static long at(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.MARCH, 10, hour, minute, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void nightWindowNotifiesAndArmsTheNextEdge() {
        Context context = RuntimeEnvironment.getApplication();
        TimeScheduleManager manager = new TimeScheduleManager(context);
        List<String> heard = new ArrayList<>();
        manager.registerNotifier(TimeScheduleManager.TIME_SCHEDULE_TYPE_NIGHT,
                new TimeSpan.ITimeSpanNotifier() {
                    public void inTimeSpan() { heard.add("in"); }
                    public void outTimeSpan() { heard.add("out"); }
                });
        // Drops whatever registration reported for the real clock, so heard[0] is the answer to
        // the first call below.
        heard.clear();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 2:15 lies inside the window, so the notifier hears "in" and the next alarm is the 7:00
        // end.
        manager.notifyIfNecessary(at(2, 15));
        assertEquals("in", heard.get(0));
        assertEquals(at(7, 0), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());

        // 22:30 lies outside the window, so the notifier hears "out" and the next alarm is the
        // 23:00 start.
        manager.notifyIfNecessary(at(22, 30));
        assertEquals("out", heard.get(1));
        assertEquals(at(23, 0), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());

        // Exactly 23:00 already counts as inside, so the start edge is inclusive.
        manager.notifyIfNecessary(at(23, 0));
        assertEquals("in", heard.get(2));
    }
}
