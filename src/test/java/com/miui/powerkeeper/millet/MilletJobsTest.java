package com.miui.powerkeeper.millet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.ShadowPackageMonitorPackageManager;
import com.miui.powerkeeper.controller.FrozenAppController;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import miui.greeze.GreezeManagerService;
import miui.greeze.IGreezeManager;
import miui.process.ProcessManager;
import miui.process.RunningProcessInfo;

/**
 * Millet, as the app builds it: PowerKeeperManager's FrozenAppController builds the millet parts
 * and registers the greezer callback, and the greezer (stand-in) says it is ready.
 */
@RunWith(RobolectricTestRunner.class)
// The manager and its millet parts live as long as the sandbox, while Robolectric resets the
// display listeners after each test: the screen test runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
// A sandbox of its own (its shadows), so that the manager is built here with the greezer.
@Config(shadows = {ShadowPackageMonitorPackageManager.class, ShadowStaticWallpaper.class})
public class MilletJobsTest extends ManagerJobsBase {
    private static final int BG_UID = 10050;
    private static final int FGS_UID = 10051;
    private static final int BT_UID = 10052;
    private static final int VIDEO_UID = 10060;
    private static final int VIDEO2_UID = 10061;
    private static final int PAY_UID = 10062;

    /** The device's greezer lives as long as the process, like the manager. */
    private static final GreezeManagerService mGreezer = new GreezeManagerService();
    private final List<ActivityManager.RunningAppProcessInfo> mProcs = new ArrayList<>();

    @Before
    public void setUpGreezer() {
        ShadowServiceManager.addBinderService("greezer", IGreezeManager.class, mGreezer);
        // Robolectric's service manager hands out a new binder around the interface; the raw
        // greezer transactions go to the service itself, as on the device.
        ReflectionHelpers.setField(FreezeBinder.getInstance(), "IGreeze", mGreezer);
        FrozenAppController.newCloudFrozenNewStatus = "true";
        android.os.SystemProperties.set("persist.sys.brightmillet.enable", "true");
        install("tv.danmaku.bili", VIDEO_UID);
        install("com.youku.phone", VIDEO2_UID);
        process(VIDEO_UID, 3060, "tv.danmaku.bili", false);
        process(VIDEO2_UID, 3061, "com.youku.phone", false);
        install("com.eg.android.AlipayGphone", PAY_UID);
        process(PAY_UID, 3062, "com.eg.android.AlipayGphone", false);
        // The wakelock service is bound before the manager is built, as the app finds it.
        bindAppService(com.miui.powerkeeper.WakelockManagerService.class);
        mWakelocksBound = true;
        install("com.example.background", BG_UID);
        install("com.example.fgservice", FGS_UID);
        process(BG_UID, 3050, "com.example.background", false);
        process(FGS_UID, 3051, "com.example.fgservice", true);
        shadowOf(mApp.getSystemService(ActivityManager.class)).setProcesses(mProcs);
    }

    private void process(int uid, int pid, String name, boolean fgService) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, new String[]{name});
        info.uid = uid;
        mProcs.add(info);
        RunningProcessInfo miui = new RunningProcessInfo();
        miui.mPid = pid;
        miui.mUid = uid;
        miui.mProcessName = name;
        miui.mLocationForeground = fgService;
        ProcessManager.sRunningProcesses.add(miui);
    }

    private static void idle(Looper looper, long ms) {
        shadowOf(looper).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setScreen(int state, Looper millet) {
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(state == Display.STATE_ON);
        ShadowDisplay display = shadowOf(mApp.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
        display.setState(state);
        org.robolectric.shadows.ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "");
        idle(millet, 1500);
    }

    private boolean frozen(int uid) {
        return mGreezer.isFrozen(uid);
    }

    /** Screen-off freezing, thaw on a binder call, refreeze, thaw all on screen on. */
    @Test
    public void job1ScreenOffFreezing() throws Exception {
        PowerKeeperManager manager = startApp();
        FrozenAppController ctrl = manager.getFrozenAppController();
        MilletHandler handler = ctrl.getMilletHandler();
        assertNotNull(handler);
        assertNotNull(mGreezer.callback);
        Looper millet = handler.getLooper();

        mGreezer.callback.serviceReady(true);
        idle(millet, 3500);
        assertTrue(ctrl.getChangeFrozenStrategy());

        setScreen(Display.STATE_OFF, millet);
        handler.getUidObserver().onUidIdle(BG_UID, false);
        handler.getUidObserver().onUidIdle(FGS_UID, false);
        idle(millet, 61000);
        assertTrue(frozen(BG_UID));
        assertFalse(frozen(FGS_UID));
        assertTrue(mRecording.mBroadcastControlStats.get(BG_UID));
        assertEquals(BG_UID, mRecording.mBroadcastPolicies[0].mUid);
        // The wakelock service applies the block on its own thread.
        boolean blocked = false;
        for (int i = 0; i < 100 && !blocked; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (mRecording) {
                for (String wakelock : mRecording.mBlockedWakelocks) {
                    blocked |= wakelock.startsWith(BG_UID + ":");
                }
            }
            if (!blocked) Thread.sleep(20);
        }
        assertTrue(blocked);
        // The kernel answers the binder-state query that the freeze started: the uid is idle.
        mGreezer.callback.reportBinderState(BG_UID, 3050, 0, 0, 0);
        idle(millet, 10);

        // A binder call to the frozen uid thaws it, and it is frozen again 5 s later.
        mGreezer.callback.reportBinderTrans(BG_UID, 3050, 10060, 4000, 4001, false, 1, 0);
        idle(millet, 10);
        assertFalse(frozen(BG_UID));
        idle(millet, 6000);
        assertTrue(frozen(BG_UID));

        setScreen(Display.STATE_ON, millet);
        assertFalse(frozen(BG_UID));
    }

    private static void foreground(String pkg, int uid) {
        miui.process.ForegroundInfo info = new miui.process.ForegroundInfo();
        info.mForegroundPackageName = pkg;
        info.mForegroundUid = uid;
        com.miui.powerkeeper.event.EventsAggregator.getInstance(null).notifyForForegroundInfo(info);
    }

    /**
     * With the screen on, a video app in front freezes the other video app after 5 s; the
     * running pay app (a forbidden scenario by default) is left alone.
     */
    @Test
    public void job2BrightFreezingInVideoScenario() throws Exception {
        PowerKeeperManager manager = startApp();
        FrozenAppController ctrl = manager.getFrozenAppController();
        Looper millet = ctrl.getMilletHandler().getLooper();
        Looper bright = ctrl.getBrightCtrl().getHandler().getLooper();
        // The screen goes off and on again (the display listener's messages: Robolectric dropped
        // the listener itself after the screen-off freezing test); the bright part starts listening 4.5 s later.
        ctrl.getMilletHandler().sendEmptyMessage(MilletHandler.MSG_SCREEN_OFF);
        idle(millet, 10);
        ctrl.getMilletHandler().sendEmptyMessage(MilletHandler.MSG_SCREEN_ON);
        idle(millet, 5000);
        idle(bright, 10);

        foreground("tv.danmaku.bili", VIDEO_UID);
        idle(bright, 100);
        assertFalse(frozen(VIDEO2_UID));
        idle(bright, 5500);
        assertTrue(frozen(VIDEO2_UID));
        assertFalse(frozen(VIDEO_UID));
        assertFalse(frozen(PAY_UID));

        foreground("com.android.settings", 1000);
        idle(bright, 100);
        assertFalse(frozen(VIDEO2_UID));
    }

    /** The Bluetooth uid's event reaches BluetoothEvent; any other caller is refused. */
    @Test
    public void job4BluetoothEventOnlyFromBluetoothUid() throws Exception {
        PowerKeeperManager manager = startApp();
        MilletHandler handler = manager.getFrozenAppController().getMilletHandler();
        // The binder FrozenAppController added as miui.powerkeeper.PowerMillet.
        IPowerMillet millet = ReflectionHelpers.getField(manager.getFrozenAppController(), "mPowerMilletService");
        Bundle event = new Bundle();
        event.putInt("uid", BT_UID);
        event.putInt("state", 1);
        event.putInt("type", 2);

        millet.notifyBluetoothEvent(1, event);
        idle(handler.getLooper(), 10);
        assertFalse(BluetoothEvent.getInstance(null, null).isBluetoothActive(BT_UID));

        org.robolectric.shadows.ShadowBinder.setCallingUid(1002);
        millet.notifyBluetoothEvent(1, event);
        org.robolectric.shadows.ShadowBinder.reset();
        idle(handler.getLooper(), 10);
        assertTrue(BluetoothEvent.getInstance(null, null).isBluetoothActive(BT_UID));
    }

    /** Saved Bluetooth sockets come back as sockets: closing one leaves the other uid's socket saved. */
    @Test
    public void job5SavedBluetoothSocketsAreRestored() throws Exception {
        Settings.Global.putString(mApp.getContentResolver(), "bright_millet_bluetooth", "socket:10200:5,,10300:7,,");
        BluetoothEvent bluetooth = new BluetoothEvent(mApp, new Handler(Looper.getMainLooper()));
        Bundle closed = new Bundle();
        closed.putInt("uid", 10300);
        closed.putString("fd", "7");
        closed.putInt("state", 0);
        bluetooth.dealBluetoothEvent(closed);
        assertEquals("socket:10200:5,,", Settings.Global.getString(mApp.getContentResolver(), "bright_millet_bluetooth"));
    }
}
