/*
 * Checks that a user power mode written to the global configure table reaches a handler registered
 * as a power-mode listener. The test idles the configure manager's handler after boot so setup
 * work is finished, then registers a main-looper handler that records arg1 for each power-mode
 * message. It writes "performance" and waits until that mode is heard.
 */
package com.miui.powerkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PowerModeJobTest extends ManagerJobsBase {

    /** The event hub holds its handlers weakly; the test keeps the ones it registers. */
    private static final java.util.List<Object> sKept = new java.util.ArrayList<>();

    /**
     * Puts the handler in a static list and returns it unchanged, so the event hub's weak
     * reference keeps pointing to it. The list is never cleared, so the handlers stay alive for
     * the rest of the JVM.
     */
    private static <T> T kept(T handler) {
        sKept.add(handler);
        return handler;
    }
    /** The user's power mode, kept in the global table, reaches the power-mode listeners. */
    @Test
    public void userPowerModeReachesPowerModeListeners() throws Exception {
        PowerKeeperManager manager = startApp();
        startService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Handler policy = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manager, "mPowerKeeperConfigureManager"), "mHandler");
        // Boot-time work on the configure manager's looper finishes here, before the listener
        // exists.
        shadowOf(policy.getLooper()).idle();
        List<Integer> modes = new CopyOnWriteArrayList<>();
        manager.getEventsAggregator().registerPowerModeListener(kept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EventsAggregator.COMMON_MSG_POWER_MODE_CHANGED) {
                    // The mode value comes in arg1. Messages with other what values are ignored.
                    modes.add(msg.arg1);
                }
            }
        }));

        GlobalFeatureConfigureHelper.setUserConfigure(mApp, "performance");
        // Waits until the performance mode shows up in the recorded modes.
        HiddenModeCloudJobsTest.await(() -> modes.contains(EventsAggregator.POWER_MODE_PERFORMANCE));
    }
}
