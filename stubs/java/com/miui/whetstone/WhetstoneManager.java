// Stand-in for the vendor whetstone service's com.miui.whetstone.WhetstoneManager: app observers, kills and cleans.
package com.miui.whetstone;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what it is told: the observers registered, the kills and deep cleans asked for. The
 * screen app and the active apps are what the system (a test) sets here; nothing watches real apps.
 */
public class WhetstoneManager {
    public static AppInfo sForegroundPreTaskApp;
    public static final List<String> sActiveApps = new ArrayList<>();
    public static final List<IAppObserver> sAppObservers = new ArrayList<>();
    /** Each kill as "pkg:userId:uid". */
    public static final List<String> sKilled = new ArrayList<>();
    public static final List<WhetstoneConfig> sDeepCleans = new ArrayList<>();

    public static synchronized void registerAppObserver(IAppObserver observer) {
        if (observer != null && !sAppObservers.contains(observer)) {
            sAppObservers.add(observer);
        }
    }

    public static synchronized AppInfo getForegroundPreTaskApp() {
        return sForegroundPreTaskApp;
    }

    public static synchronized boolean checkIfAppBelongToActive(String packageName, int uid) {
        return sActiveApps.contains(packageName);
    }

    public static synchronized void killApplication(String packageName, int userId, int uid) {
        sKilled.add(packageName + ":" + userId + ":" + uid);
    }

    public static synchronized void deepClean(WhetstoneConfig config) {
        sDeepCleans.add(config);
    }
}
