package com.miui.powerkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.miui.powerkeeper.statemachine.PowerStateMachineProxy;
import com.miui.powerkeeper.utils.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's side that Robolectric leaves out and the app's start relies on.
 */
public final class CoreTestSupport {
    private CoreTestSupport() {
    }

    /**
     * What PowerKeeperApplication sets when the app starts; the manager and its parts are
     * process-wide singletons, dropped so that each test starts the app afresh.
     */
    public static void startAfresh(Context context) {
        Utils.APP_CONTEXT = context;
        ReflectionHelpers.setStaticField(PowerKeeperManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PowerKeeperManager.class, "sThread", null);
        ReflectionHelpers.setStaticField(PowerStateMachineProxy.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FeedBackManager.class, "sInstance", null);
    }

    /**
     * The owner user runs, the system uid has its packages and the battery has reported (80%, on
     * battery), as on a phone.
     */
    static void phoneState() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000));
        shadowOf(app.getSystemService(UserManager.class)).setUserState(UserHandle.OWNER,
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.SYSTEM_UID, "android",
                app.getPackageName());
    }

    /**
     * Runs what the main thread and the parts' own threads have queued, a few rounds, as events
     * hop from one thread to the next.
     */
    static void settle() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** A main-thread handler that writes down each message as "what arg1 arg2 obj". */
    static final class Recorder extends Handler {
        final List<String> heard = new ArrayList<>();

        Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Object obj = msg.obj instanceof AsyncResult ? ((AsyncResult) msg.obj).result : msg.obj;
            heard.add(msg.what + " " + msg.arg1 + " " + msg.arg2 + " " + obj);
        }
    }
}
