/*
 * Checks the client proxy's Google preinstall answer. It is true for this build's brand while no
 * Google services package is installed, false for another brand, and false once
 * com.google.android.gms is installed.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class ClientProxyJobTest extends ManagerJobsBase {
    /** The client proxy answers the Google preinstall check for a brand. */
    @Test
    public void clientProxyAnswersThePreinstallCheck() throws Exception {
        startApp();
        PowerKeeperClientProxy proxy = (PowerKeeperClientProxy) mRecording.mPowerKeeperBinder;
        assertNotNull(proxy); // handed to whetstone when the manager was built
        // Build.BRAND is the brand the test runtime reports, so the same value is checked before
        // and after the install.
        assertTrue(proxy.checkPreInstallNeeded(Build.BRAND));
        assertFalse(proxy.checkPreInstallNeeded("another-brand"));
        install("com.google.android.gms", 10077);
        assertFalse(proxy.checkPreInstallNeeded(Build.BRAND));
    }
}
