package com.miui.powerkeeper;

import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Makes each test JVM start at local noon, through its default time zone. The app starts its night
 * jobs (force doze, VoLTE, the DFS standby night: 23:00 to 07:00 local) as soon as they register,
 * and the tests are written for the day; a test that wants the night says so itself.
 */
public class NoonTimeZone extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        long minutesSinceMidnightUtc = System.currentTimeMillis() / 60000 % (24 * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) (12 * 60 - minutesSinceMidnightUtc) * 60)));
    }
}
