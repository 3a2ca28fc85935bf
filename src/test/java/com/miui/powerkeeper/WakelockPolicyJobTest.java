/*
 * The cloud list is seeded before the app starts, then a package install is announced. The test
 * idles the threads involved until the wakelock service's binder has pushed the uid:tag entry to
 * the recording whetstone held by the base class.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class WakelockPolicyJobTest extends ManagerJobsBase {
    /** The cloud wakelock list is applied through the wakelock service on a package change. */
    @Test
    public void cloudWakelockListIsAppliedOnPackageChange() throws Exception {
        WakelockManagerService wakelocks = Robolectric.buildService(WakelockManagerService.class).create().get();
        // Hands the service's binder to the base class, so the app binds to this service instance.
        bindAs(WakelockManagerService.class, wakelocks.onBind(null));
        mWakelocksBound = true;
        // Uses commit rather than apply, so the cloud content is written before startApp.
        mApp.getSharedPreferences("wakelock_cloud", Context.MODE_PRIVATE).edit()
                .putString("key_wakelock_cloud_content",
                        "{\"wakelock\":[{\"pkg\":\"com.example.waker\",\"tag\":\"sync\"}]}").commit();
        PowerKeeperManager manager = startApp();
        // Reflection reaches the policy manager's handler, whose looper has to be idled below.
        WakelockPolicyManager policy = ReflectionHelpers.getField(manager, "mWakelockPolicyManager");
        android.os.Handler handler = ReflectionHelpers.getField(policy, "mHandler");
        // The package is installed with uid 10095 before its broadcast, so the uid looked up for
        // it is known.
        install("com.example.waker", 10095);
        packageAdded("com.example.waker", 10095);
        // The work passes through the policy handler, the wakelock service's handler and the main
        // looper, so each round idles all three. The loop stops once the entry appears, or after
        // 50 rounds with 20 ms pauses.
        for (int i = 0; i < 50 && !mRecording.mBlockedWakelocks.contains("10095:sync"); i++) {
            shadowOf(handler.getLooper()).idle();
            shadowOf(wakelocks.mHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(mRecording.mBlockedWakelocks.contains("10095:sync"));
    }
}
