/*
 * A Robolectric shadow of ActivityThread whose getPackageManager wraps Robolectric's package
 * manager in a dynamic proxy. Tests record per-user installs with installForUser into a static
 * map. The proxy answers three-argument getPackageInfo calls for a nonzero user id from that map
 * and forwards every other call to Robolectric's. The resetter clears the map between tests.
 */
package com.miui.powerkeeper.ui;

import android.app.ActivityThread;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric's ActivityThread plus the system package manager's per-user answer to
 * IPackageManager.getPackageInfo(pkg, flags, userId) for another user (XSpace is 999), which
 * Robolectric does not give: a package installed for that user (installForUser) has a PackageInfo,
 * any other gets null.
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowUserPackagesActivityThread extends ShadowActivityThread {
    /**
     * Maps a user id to the packages installed for it; it is static because the static
     * getPackageManager and its proxy read it.
     */
    private static final Map<Integer, Set<String>> sUserPackages = new HashMap<>();

    public static void installForUser(String pkg, int userId) {
        sUserPackages.computeIfAbsent(userId, u -> new HashSet<>()).add(pkg);
    }

    @Resetter
    public static void resetUserPackages() {
        sUserPackages.clear();
        // Also resets the state of the base shadow, since this resetter takes its place.
        ShadowActivityThread.reset();
    }

    @Implementation
    public static Object getPackageManager() {
        final Object robolectric = ShadowActivityThread.getPackageManager();
        return Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    // User 0 and every other method or overload fall through to Robolectric's
                    // package manager.
                    if ("getPackageInfo".equals(method.getName()) && args.length == 3
                            && (Integer) args[2] != 0) {
                        Set<String> pkgs = sUserPackages.get((Integer) args[2]);
                        // Null is returned for an unknown user as well as for a package not
                        // installed for that user.
                        if (pkgs == null || !pkgs.contains((String) args[0])) return null;
                        PackageInfo info = new PackageInfo();
                        info.packageName = (String) args[0];
                        return info;
                    }
                    try {
                        return method.invoke(robolectric, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so callers see the package manager's own
                        // exception.
                        throw e.getCause();
                    }
                });
    }
}
