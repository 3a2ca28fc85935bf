package com.miui.powerkeeper.scenario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.INetd;
import android.os.Binder;
import android.os.IDeviceIdleController;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.miui.powerkeeper.millet.FreezeBinder;
import com.miui.powerkeeper.millet.MilletHandler;
import com.miui.powerkeeper.millet.ShadowStaticWallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import miui.greeze.GreezeManagerService;
import miui.greeze.IGreezeManager;

/** The multi-scenario service, started with the allow action as MultiScenarioProxy starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStaticWallpaper.class)
public class MultiScenarioJobsTest {

    /** A device service that answers from the given map and keeps each call's name and arguments. */
    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, List<Object[]> calls, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return new Binder();
            }
            calls.add(new Object[]{method.getName(), args});
            return method.getReturnType() == int[].class ? answer : null;
        });
    }

    /** Doze destroys the sockets of all app uids but the doze whitelist; frozen mode those of the frozen uids. */
    @Test
    public void dozeDestroysSocketsOfUidsOutsideTheWhitelist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object[]> netd = new ArrayList<>();
        Looper thread = startDozing(app, netd);

        Object[] destroy = null;
        for (Object[] call : netd) {
            if (call[0].equals("socketDestroy")) destroy = (Object[]) call[1];
        }
        assertTrue(destroy != null);
        assertArrayEquals(new int[]{10090}, (int[]) destroy[1]);

        // Frozen mode follows the greezer's freezes (reported while the screen is off): 13 s after
        // the last freeze the sockets of the frozen uids are destroyed.
        Object lookedUp = useGreezerWithScreenOff(app);
        try {
            netd.clear();
            FreezeBinder.getInstance().freezeUids(new int[]{10093}, 0, "test", false);
            shadowOf(thread).idleFor(java.time.Duration.ofSeconds(4));
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (alarm.onAlarmListener != null && "MultiScenario.FrozenModeScenario".equals(alarm.getTag())) {
                    alarm.onAlarmListener.onAlarm();
                }
            }
            shadowOf(thread).idle();
            destroy = null;
            for (Object[] call : netd) {
                if (call[0].equals("socketDestroy")) destroy = (Object[]) call[1];
            }
            assertTrue(destroy != null);
            assertEquals(10093, ((android.net.UidRangeParcel[]) destroy[0])[0].start);
        } finally {
            restoreGreezer(lookedUp);
        }
    }

    /** A thaw-all within the wait after the last freeze leaves frozen mode: no entry is still due. */
    @Test
    public void thawAllBeforeTheFrozenModeAlarmCancelsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Looper thread = startScenarioService(new ArrayList<>(), new int[0]);

        Object lookedUp = useGreezerWithScreenOff(app);
        try {
            FreezeBinder.getInstance().freezeUids(new int[]{10093}, 0, "test", false);
            shadowOf(thread).idleFor(java.time.Duration.ofSeconds(4));
            FreezeBinder.getInstance().thawAll("test", false);
            shadowOf(thread).idle();
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                assertFalse("MultiScenario.FrozenModeScenario".equals(alarm.getTag()));
            }
        } finally {
            restoreGreezer(lookedUp);
        }
    }

    /** The screen coming on lifts the doze socket restriction. */
    @Test
    public void screenOnLiftsDozeSocketRestriction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object[]> netd = new ArrayList<>();
        Looper thread = startDozing(app, netd);

        netd.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Object[] lifted = null;
        for (Object[] call : netd) {
            if (call[0].equals("firewallReplaceUidChain") && "fw_doze".equals(((Object[]) call[1])[0])) {
                lifted = (Object[]) call[1];
            }
        }
        assertTrue(lifted != null);
        assertArrayEquals(new int[0], (int[]) lifted[2]);
    }

    /** The service started with uid 10090 on the doze whitelist, then the device enters doze; netd's calls go to netd. */
    private static Looper startDozing(Application app, List<Object[]> netd) throws Exception {
        Looper thread = startScenarioService(netd, new int[]{10090});
        shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(thread).idle();
        return thread;
    }

    /** The service started with millet on; netd's calls go to netd, and the doze whitelist holds whitelist. */
    private static Looper startScenarioService(List<Object[]> netd, int[] whitelist) {
        SystemProperties.set("persist.sys.powmillet.enable", "true");
        ShadowServiceManager.addBinderService("netd", INetd.class, service(INetd.class, netd, null));
        ShadowServiceManager.addBinderService("deviceidle", IDeviceIdleController.class,
                service(IDeviceIdleController.class, new ArrayList<>(), whitelist));
        Robolectric.buildService(MultiScenarioBackGroundService.class,
                new Intent("allow_mulscena")).create().startCommand(0, 1);
        Looper thread = MultiScenarioBackGroundService.getThread().getLooper();
        shadowOf(thread).idle();
        return thread;
    }

    /** The greezer stand-in answers the freezer's calls while the screen is off; returns the binder it replaced. */
    private static Object useGreezerWithScreenOff(Application app) {
        GreezeManagerService greezer = new GreezeManagerService();
        ShadowServiceManager.addBinderService("greezer", IGreezeManager.class, greezer);
        Object lookedUp = ReflectionHelpers.getField(FreezeBinder.getInstance(), "IGreeze");
        ReflectionHelpers.setField(FreezeBinder.getInstance(), "IGreeze", greezer);
        ReflectionHelpers.setStaticField(MilletHandler.class, "isAlreadyScreenOn", false);
        new com.miui.powerkeeper.millet.MilletUidObserver(app, null, null); // the millet part's uid names
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        return lookedUp;
    }

    private static void restoreGreezer(Object lookedUp) {
        ReflectionHelpers.setStaticField(MilletHandler.class, "isAlreadyScreenOn", true);
        ReflectionHelpers.setField(FreezeBinder.getInstance(), "IGreeze", lookedUp);
    }
}
