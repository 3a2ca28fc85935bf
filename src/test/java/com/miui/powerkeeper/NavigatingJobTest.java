/*
 * Checks that a whitelisted map app is reported as navigating in three places: the manager's
 * navigating-changed callback, the location policy's navigating set and the recognizer's own uid
 * map. The test sets up an installed, running app whose uid holds a navigation screen lock,
 * registers a listener on the main looper, and feeds a foreground change straight into the
 * recognizer's process observer. Moving the poll looper six minutes forward lets the recognizer's
 * delayed checks run. Idling the main looper after that delivers the callback posted there.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miui.powerkeeper.navigating.NavigatingRecognize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class NavigatingJobTest extends ManagerJobsBase {
    /** A whitelisted map app that holds the screen for navigation is reported navigating. */
    @Test
    public void mapAppIsReportedNavigating() throws Exception {
        PowerKeeperManager manager = startApp();
        install("com.autonavi.minimap", 10090);
        shadowOf(mApp.getPackageManager()).setPackagesForUid(10090, "com.autonavi.minimap");
        runningProcess("com.autonavi.minimap", 10090);
        // The uid goes into the screen-lock set before the foreground change, so it is already
        // present when the recognizer's poll looks for it.
        android.location.LocationPolicyManager.from(mApp).mNavigationScreenLockUids.add(10090);
        List<String> heard = new ArrayList<>();
        manager.registerNavigatingChangedListener(new PowerKeeperInterface.NavigatingChangedCallback(
                new android.os.Handler(Looper.getMainLooper()),
                (uid, started) -> heard.add(uid + ":" + started)));

        NavigatingRecognize recognize = ReflectionHelpers.getField(manager, "mNavigatingRecognize");
        PowerKeeperInterface.IForegroundActivitiesChangedListener foreground =
                ReflectionHelpers.getField(recognize, "mProcessObserver");
        foreground.onForegroundActivitiesChanged(10090, true); // as the process observer hands it on
        Looper poll = ((android.os.Handler) ReflectionHelpers.getField(recognize, "mPollHandler")).getLooper();
        // Fake time on the recognizer's own looper only, so its delayed poll runs. The callback is
        // then still waiting on the main looper, which is why the next line idles it.
        shadowOf(poll).idleFor(java.time.Duration.ofMinutes(6));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("10090:true"));
        assertTrue(android.location.LocationPolicyManager.from(mApp).mNavigatingUids.contains(10090));
        assertTrue(recognize.getNavigatingUids().get(10090));
    }
}
