/*
 * Exercises sleep mode: the night path through the new controller for a phone, a pad and a pad
 * that goes on into deep sleep, and the old controller driven by sleep-state broadcasts on an
 * international build. nightSleep moves the local clock into the night and starts the app with the
 * screen off and both radios on. It then advances the shadow clock and sends the controller's own
 * alarm broadcasts by hand, checks that sleep was entered, and wakes the device with the power
 * key. Work hops between the service's controller thread, the manager's thread and the main
 * looper, so idle() runs all of them after every step.
 */
package com.miui.powerkeeper.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * ShadowPendingIntentAsUser lets getBroadcastAsUser return an ordinary broadcast PendingIntent.
 * Alarms that the controllers set therefore land in the shadow alarm manager, where
 * StateMachineTestSupport.alarm can find them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class, shadows = ShadowPendingIntentAsUser.class)
public class SleepModeJobTest {

    /**
     * nightSleep changes the process-wide default zone, so the zone is captured at construction
     * and restored in tearDown.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        StateMachineTestSupport.resetSingletons();
    }

    /**
     * Controllers are idled before and after the manager's thread, because a message handled on
     * one thread can queue more work on the other.
     */
    private static void idle() {
        StateMachineTestSupport.idleControllers();
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        StateMachineTestSupport.idleControllers();
    }

    @Test
    public void stillPhoneAtNightSleepsAndPowerKeyWakesIt() {
        nightSleep(false, false);
    }

    @Test
    public void stillPadAtNightSleepsAndPowerKeyWakesIt() {
        // IS_TABLET is a static field, so it is reset in finally; otherwise later tests would also
        // build a PadSleepModeController.
        org.robolectric.util.ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", true);
        try {
            nightSleep(true, false);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", false);
        }
    }

    @Test
    public void stillPadGoesOnIntoDeepSleepAndPowerKeyWakesIt() {
        // DEVICE is saved here so that finally can put back the real build value after the test
        // replaces it with "muyu".
        String device = android.os.Build.DEVICE;
        org.robolectric.util.ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", true);
        // a pad that has the dead-sleep control
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", "muyu");
        try {
            nightSleep(true, true);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", false);
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", device);
        }
    }

    /**
     * The whole broadcast history is scanned and the status of the last dead-sleep broadcast wins.
     * The result is -1 if none was sent, so after waking the same call reads the newer status.
     */
    private static int deadSleep(Application app) {
        int status = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.miui.powerkeeper.deadsleep.pad".equals(intent.getAction())) {
                status = intent.getIntExtra("deepSleepStatus", -1);
            }
        }
        return status;
    }

    @Test
    public void oldControllerFollowsSleepStateBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        // outside China the new controller stays off and the old one serves
        org.robolectric.util.ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_INTERNATIONAL_BUILD", true);
        try {
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi starts enabled so that the sleep broadcast's effect of turning it off can be
            // observed.
            wifi.setWifiEnabled(true);
            StateMachineTestSupport.start(app);
            idle();
            // On an international build no new controller instance is created.
            assertEquals(null, SleepModeControllerNew.getInstance());

            // Moving from state 0 to state 2 turns Wi-Fi off and schedules the delayed kill alarm.
            app.sendBroadcast(new Intent("action_sleep_state_changed").putExtra("pre_state", 0)
                    .putExtra("cur_state", 2));
            idle();
            assertFalse(wifi.isWifiEnabled());
            assertTrue(StateMachineTestSupport.alarm(app, "miui.powerkeeper.sleep_kill_delay") != null);

            // Moving back from 2 to 0 turns Wi-Fi on again and stores 0 as last_sleep_mode.
            app.sendBroadcast(new Intent("action_sleep_state_changed").putExtra("pre_state", 2)
                    .putExtra("cur_state", 0));
            idle();
            assertTrue(wifi.isWifiEnabled());
            assertEquals(0, com.miui.powerkeeper.provider.SimpleSettings.Misc.getInt(app, "last_sleep_mode", -1));
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_INTERNATIONAL_BUILD", false);
        }
    }

    private void nightSleep(boolean pad, boolean deep) {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's time zone puts it at 01:xx, inside the default 23-07 night
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // This picks the offset that makes local time 01:xx. For example, at utcHour 5 the sum 1 -
        // 5 = -4 normalizes to 20; since 20 is over 14 the zone becomes GMT-4, and 05:xx UTC reads
        // as 01:xx.
        int offset = ((1 - utcHour) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        // cloud sleep_mode_cloud: max sleeps, still seconds, light lux
        SharedPrefUtil.getInstance(app).setStringValue("sleep_mode_cloud_params2", "3,60,5");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        phone.setDataEnabled(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // A non-interactive screen is the precondition for the screen-off timeout path.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        StateMachineTestSupport.start(app);
        idle();
        SleepModeControllerNew sleep = SleepModeControllerNew.getInstance();
        // IS_TABLET alone decides whether the new controller is the pad or the phone variant.
        assertEquals(pad, sleep instanceof PadSleepModeController);

        // screen off for 40 minutes with no steps, no GPS and dark: both alarms fire
        ShadowSystemClock.advanceBy(Duration.ofMinutes(40));
        // The alarms are not fired by the shadow clock, so their broadcasts are sent by hand after
        // each advance. The screen-off timeout comes first, then the stationary check 10 minutes
        // later.
        app.sendBroadcast(new Intent("com.miui.powerkeeper.screen_off_timeout"));
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        app.sendBroadcast(new Intent("com.miui.powerkeeper.check_stationary"));
        idle();
        assertTrue(sleep.isInSleep());
        assertFalse(wifi.isWifiEnabled());
        assertFalse(phone.isDataEnabled());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        boolean told = false;
        // Sleep must have been announced at least once with the sleep-changed broadcast; any one
        // match in the history is enough.
        for (Intent intent : sent) {
            told |= "com.miui.powerkeeper_sleep_changed".equals(intent.getAction());
        }
        assertTrue(told);
        if (deep) {
            // still asleep at the deep stationary check: deep sleep, told to the dead-sleep control
            app.sendBroadcast(new Intent("com.miui.powerkeeper.check_stationary.pad"));
            idle();
            assertEquals(1, deadSleep(app));
        }

        // Pressing the power key ends sleep. In deep sleep it also makes the dead-sleep control
        // broadcast a status of 0.
        PowerKeeperManager.getInstance().getEventsAggregator().notifyForPowerKeyPressed();
        idle();
        assertFalse(sleep.isInSleep());
        if (deep) {
            assertEquals(0, deadSleep(app));
        }
        assertTrue(wifi.isWifiEnabled());
        // mobile data comes back once Wi-Fi is up
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Mobile data waits on Wi-Fi, and only returns after the one-second advance lets the
        // delayed step run.
        idle();
        assertTrue(phone.isDataEnabled());
    }
}
