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

@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class SleepModeJobTest {

    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        StateMachineTestSupport.resetSingletons();
    }

    private static void idle() {
        StateMachineTestSupport.idleControllers();
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        StateMachineTestSupport.idleControllers();
    }

    @Test
    public void stillPhoneAtNightSleepsAndPowerKeyWakesIt() {
        nightSleep(false);
    }

    @Test
    public void stillPadAtNightSleepsAndPowerKeyWakesIt() {
        org.robolectric.util.ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", true);
        try {
            nightSleep(true);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(miui.os.Build.class, "IS_TABLET", false);
        }
    }

    private void nightSleep(boolean pad) {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's time zone puts it at 01:xx, inside the default 23-07 night
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = ((1 - utcHour) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        // cloud sleep_mode_cloud: max sleeps, still seconds, light lux
        SharedPrefUtil.getInstance(app).setStringValue("sleep_mode_cloud_params2", "3,60,5");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        phone.setDataEnabled(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        StateMachineTestSupport.start(app);
        idle();
        SleepModeControllerNew sleep = SleepModeControllerNew.getInstance();
        assertEquals(pad, sleep instanceof PadSleepModeController);

        // screen off for 40 minutes with no steps, no GPS and dark: both alarms fire
        ShadowSystemClock.advanceBy(Duration.ofMinutes(40));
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
        for (Intent intent : sent) {
            told |= "com.miui.powerkeeper_sleep_changed".equals(intent.getAction());
        }
        assertTrue(told);

        PowerKeeperManager.getInstance().getEventsAggregator().notifyForPowerKeyPressed();
        idle();
        assertFalse(sleep.isInSleep());
        assertTrue(wifi.isWifiEnabled());
        // mobile data comes back once Wi-Fi is up
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idle();
        assertTrue(phone.isDataEnabled());
    }
}
