/*
 * Checks that GMS wakelocks are blocked while Google is unreachable, as a Robolectric run of the
 * app's start. The "gms_control" function is switched on for the GMS package, which is installed
 * under uid 10111. FeedBackManager then reports Google reachable and then unreachable. The test
 * expects a wakelock block for that uid in the base class's recording policy service, and the
 * backup service switched off. Reporting Google reachable again must lift the block.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.miui.powerkeeper.utils.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class GmsObserverJobTest extends ManagerJobsBase {
    /** While Google is unreachable the GMS apps' wakelocks are blocked. */
    @Test
    public void gmsWakelocksAreBlockedWhileGoogleIsUnreachable() throws Exception {
        // As the cloud function config stores the "gms_control" function and its parameters.
        SharedPrefUtil.getInstance(mApp).setBooleanValue("gms_control", true);
        SharedPrefUtil.getInstance(mApp).setStringValue("gms_control_params", "com.google.android.gms");
        install("com.google.android.gms", 10111);
        WakelockManagerService wakelocks = Robolectric.buildService(WakelockManagerService.class).create().get();
        // Binding this instance before startApp, with mWakelocksBound set, stops startApp from
        // binding a fresh one, so the loops below idle the handler of the bound service.
        bindAs(WakelockManagerService.class, wakelocks.onBind(null));
        mWakelocksBound = true;
        // The platform's backup service, which the observer switches off while Google is away.
        final boolean[] backup = {true};
        // The backup service is a proxy over a one-element flag: isBackupEnabled reads the flag
        // and setBackupEnabled writes it.
        Object backupService = java.lang.reflect.Proxy.newProxyInstance(
                android.app.backup.IBackupManager.class.getClassLoader(),
                new Class<?>[] {android.app.backup.IBackupManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("isBackupEnabled")) {
                        return backup[0];
                    } else if (method.getName().equals("setBackupEnabled")) {
                        backup[0] = (Boolean) args[0];
                    }
                    // Every other boolean call answers false; the other calls answer null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        ShadowServiceManager.addBinderService(Context.BACKUP_SERVICE,
                android.app.backup.IBackupManager.class, (IInterface) backupService);
        startApp();

        // The feedback service reports Google reachable, then unreachable.
        FeedBackManager.getInstance(mApp).googleNetworkConnected();
        Thread.sleep(100);
        FeedBackManager.getInstance(mApp).googleNetworkDisconnect();
        // Polls up to 50 rounds, idling both the main looper and the wakelock service's looper,
        // until the blocked entry for uid 10111 with a null tag appears.
        for (int i = 0; i < 50 && !mRecording.mBlockedWakelocks.contains("10111:null"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(wakelocks.mHandler.getLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(mRecording.mBlockedWakelocks.contains("10111:null"));
        // A false flag shows that setBackupEnabled(false) reached the proxy.
        assertFalse(backup[0]);
        FeedBackManager.getInstance(mApp).googleNetworkConnected();
        // Uses the same polling as above, this time waiting for the block to go.
        for (int i = 0; i < 50 && mRecording.mBlockedWakelocks.contains("10111:null"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(wakelocks.mHandler.getLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(mRecording.mBlockedWakelocks.contains("10111:null"));
    }
}
