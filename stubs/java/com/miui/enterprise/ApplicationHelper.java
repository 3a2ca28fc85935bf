// Stand-in for the vendor enterprise SDK's com.miui.enterprise.ApplicationHelper: the apps an enterprise policy keeps alive.
package com.miui.enterprise;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ApplicationHelper {
    /** Filled by the enterprise policy (a test); empty when no policy is active. */
    public static final List<String> sKeepAlivePackages = new ArrayList<>();

    public static boolean shouldKeeAlive(Context context, String packageName) {
        synchronized (sKeepAlivePackages) {
            return sKeepAlivePackages.contains(packageName);
        }
    }
}
