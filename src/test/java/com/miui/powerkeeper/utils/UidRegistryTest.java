/*
 * Tests the user tracker UserCheckManager and the package registry PowerKeeperPackageManager
 * against a shadow UserManager in which users 0, 10 and 999 are all running and unlocked. setUp
 * clears both singletons by reflection so that getInstance builds them on this test's application,
 * and the registry is created with the tracker. Package events go through the monitor shadow and
 * are processed by idling the registry's own looper, which is taken from its private mHandler.
 * User broadcasts are processed by idling the main looper.
 */
package com.miui.powerkeeper.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.net.Uri;
import android.os.UserHandle;
import android.os.UserManager;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.ShadowPackageMonitorPackageManager;
import com.miui.powerkeeper.UserCheckManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The package and uid registry across users: running users and the XSpace (user 999), which
 * keeps only launchable apps, and the user-status listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class UidRegistryTest {
    private Context mContext;
    private Looper mRegistryLooper;

    @Before
    public void setUp() throws Exception {
        // Monitors left by earlier tests run on loopers that have quit since.
        ShadowPackageMonitorPackageManager.reset();
        // Both are process singletons; each test starts them on its own application.
        java.lang.reflect.Field f = UserCheckManager.class.getDeclaredField("sInstance");
        // Reflection writes null to each private static sInstance so that the next getInstance
        // creates a new object; a renamed field makes setUp throw NoSuchFieldException.
        f.setAccessible(true);
        f.set(null, null);
        f = PowerKeeperPackageManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        mContext = RuntimeEnvironment.getApplication();
        ShadowUserManager users = shadowOf(mContext.getSystemService(UserManager.class));
        users.addUser(10, "second", 0);
        users.addUser(999, "XSpace", 0);
        // All three users, including 999, are running and unlocked, yet the test expects 999 to be
        // left out of getRunningUsers and reported only through isXSpaceRunning.
        for (int id : new int[] {0, 10, 999}) {
            users.setUserState(UserHandle.of(id), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        }
    }

    @Test
    public void uidMapsKeepRunningUsersAndLaunchableXSpaceApps() throws Exception {
        UserCheckManager userCheck = UserCheckManager.getInstance(mContext);
        assertArrayEquals(new int[] {0, 10}, userCheck.getRunningUsers());
        assertTrue(userCheck.isXSpaceRunning());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.a";
        launcher.activityInfo.name = "com.a.Main";
        // Only com.a resolves for a MAIN/LAUNCHER intent limited to its package, so it is the one
        // launchable app in the XSpace checks below.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.a"),
                launcher);

        PowerKeeperPackageManager registry = PowerKeeperPackageManager.getInstance(mContext, userCheck);
        java.lang.reflect.Field handler = PowerKeeperPackageManager.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        // The registry's looper is kept for packageEvent, which must idle it before any map is
        // read.
        mRegistryLooper = ((Handler) handler.get(registry)).getLooper();
        // UserHandle.getUid(10, 10050) combines the user and the app id as 10 * 100000 + 10050 =
        // 1010050; packageEvent recovers user 10 from it with getUserId.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.a", UserHandle.getUid(10, 10050));
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.a", UserHandle.getUid(999, 10050));
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.b", UserHandle.getUid(999, 10051)); // no launcher
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.c", UserHandle.getUid(11, 10052)); // 11 not running

        assertEquals(Integer.valueOf(UserHandle.getUid(10, 10050)), registry.getPackageUidsMap(10).get("com.a"));
        // The XSpace keeps launchable apps only.
        assertEquals(Integer.valueOf(UserHandle.getUid(999, 10050)), registry.getPackageUidsMap(999).get("com.a"));
        assertFalse(registry.getPackageUidsMap(999).containsKey("com.b"));
        // getPackageUidsMap returns a non-null map even for user 11, which received no entry.
        assertTrue(registry.getPackageUidsMap(11).isEmpty());

        // Removal is per user: dropping com.a from user 10 keeps its XSpace entry.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.a", UserHandle.getUid(10, 10050));
        assertFalse(registry.getPackageUidsMap(10).containsKey("com.a"));
        assertTrue(registry.getPackageUidsMap(999).containsKey("com.a"));
    }

    @Test
    public void userListenersHearUntilUnregistered() {
        UserCheckManager userCheck = UserCheckManager.getInstance(mContext);
        List<String> heard = new ArrayList<>();
        PowerKeeperInterface.UserStatusChangedCallback callback =
                new PowerKeeperInterface.UserStatusChangedCallback(new Handler(Looper.getMainLooper()),
                        new PowerKeeperInterface.IUserStatusChangedListener() {
                            public void onUserRunningStatusChange(int userId, boolean started) {
                                heard.add("running " + userId + " " + started);
                            }

                            public void onUserForegroundStatusChange(int userId, boolean started) {
                                heard.add("foreground " + userId + " " + started);
                            }

                            public void onUserEnableStatusChange(int userId, boolean enabled) {
                                heard.add("enabled " + userId + " " + enabled);
                            }

                            public void onXSpaceStatusChange(int userId, boolean isInXSpace) {
                                heard.add("xspace " + userId + " " + isInXSpace);
                            }
                        });
        // The callback is registered twice, yet each broadcast below is heard once, so a duplicate
        // registration does not double delivery.
        userCheck.registerUserStatusChangeListener(callback);
        userCheck.registerUserStatusChangeListener(callback);
        // Stopping user 10 reaches onUserRunningStatusChange, starting 999 reaches
        // onXSpaceStatusChange, and removing 12 reaches onUserEnableStatusChange with false, as
        // the expected list shows.
        send(Intent.ACTION_USER_STOPPED, 10);
        send(Intent.ACTION_USER_STARTED, 999);
        send(Intent.ACTION_USER_REMOVED, 12);
        assertEquals(List.of("running 10 false", "xspace 999 true", "enabled 12 false"), heard);

        userCheck.unregisterUserStatusChangeListener(callback);
        // After one unregister call, starting user 10 adds nothing, even though the callback was
        // registered twice.
        send(Intent.ACTION_USER_STARTED, 10);
        assertEquals(3, heard.size());
    }

    /** A package broadcast as the system's package manager hands it to the package monitors. */
    private void packageEvent(String action, String packageName, int uid) {
        try {
            ShadowPackageMonitorPackageManager.sendPackageEvent(new Intent(action,
                    Uri.fromParts("package", packageName, null))
                    .putExtra(Intent.EXTRA_UID, uid)
                    .putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.getUserId(uid)));
        } catch (RemoteException e) {
            // A RemoteException becomes an AssertionError so that the test fails at the event that
            // raised it.
            throw new AssertionError(e);
        }
        // The registry runs its package monitor on its own thread.
        shadowOf(mRegistryLooper).idle();
    }

    private void send(String action, int userId) {
        // The receivers and the callback's handler run on the main looper, so it is idled before
        // the caller asserts.
        mContext.sendBroadcast(new Intent(action).putExtra(Intent.EXTRA_USER_HANDLE, userId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
