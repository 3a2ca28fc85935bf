/*
 * Checks that audio disguise can be switched on and off through the cloud setting without stopping
 * the manager's shared thread. Each switch writes JSON to the Misc setting, sends cloud_update to
 * the service and pumps the main looper. Afterwards a task posted to the manager thread must run
 * within five seconds, and the controller must still accept a dispatch.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.miui.powerkeeper.controller.AudioDisguiseController;
import com.miui.powerkeeper.provider.SimpleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cloud switches audio disguise on and then off; its handler is on the manager's shared
 * thread, which must keep running after the controller's disable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class AudioDisguiseThreadJobTest extends ManagerJobsBase {

    /**
     * Twenty rounds of idling the main looper with 20 ms sleeps, about 400 ms in all, give the
     * update time to travel from the service to the controller.
     */
    private void cloud(String config) throws InterruptedException {
        SimpleSettings.Misc.putString(mApp, "audio_active_control", config);
        startService(new Intent("cloud_update"));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void disablingAudioDisguiseKeepsManagerThread() throws Exception {
        PowerKeeperManager manager = startApp();
        AudioDisguiseController audio = manager.getAudioDisguiseController();
        cloud("{\"fucSwitch\":true}");
        // The controller's isEnabled field is read by reflection to see the cloud switch take
        // effect.
        assertTrue(ReflectionHelpers.getField(audio, "isEnabled"));
        cloud("{\"fucSwitch\":false}");
        assertFalse(ReflectionHelpers.getField(audio, "isEnabled"));

        // The posted Runnable counts the latch down only if the manager's looper still runs
        // messages; await returns false after five seconds otherwise.
        CountDownLatch ran = new CountDownLatch(1);
        new Handler(PowerKeeperManager.getThread().getLooper()).post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // the controller's own messages still reach it after the disable
        audio.dispatchCloudFunctionUpdated();
    }
}
