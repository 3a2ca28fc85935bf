/*
 * Static helpers that classify packages as third-party, query running processes and app ops
 * through system services, stop packages, and keep per-key timestamps in a private preferences
 * file. isThirdPartApp is the filter both running-app queries apply. The timestamp getter and
 * setter share PREFS_FILE, so a value written by one is read by the other.
 */
package com.miui.powerkeeper.ui.model;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AndroidUtils {

    public static final String TAG = "PowerCheckerManagementActivity";
    public static final String PREFS_FILE = "power_checker_config";

    /**
     * A package counts as third-party when its UID is at or above 10000, the first application UID
     * on Android, and it lacks the system flag; an unknown package yields false instead of an
     * exception.
     */
    public static boolean isThirdPartApp(Context context, String pkg) {
        boolean thirdPartApp = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ctaApp = pm.getApplicationInfo(pkg, 0);
            thirdPartApp = ctaApp.uid >= 10000 && (ctaApp.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package: not a third party app
        }
        return thirdPartApp;
    }

    public static List getRunningInterestingOpsThirdPartyApps(Context context, int []interestingOps) {
        final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // A PackageOps is added once per running op entry, so a package with two running ops
        // appears twice; the raw list holds PackageOps objects.
        List<AppOpsManager.PackageOps> appOpsList = appOps.getPackagesForOps(interestingOps);
        List runningAppList = new ArrayList();
        if (appOpsList != null) {
            for (AppOpsManager.PackageOps packageOps : appOpsList) {
                if (isThirdPartApp(context, packageOps.getPackageName())) {
                    for (AppOpsManager.OpEntry opEntry : packageOps.getOps()) {
                        if (opEntry.isRunning()) {
                            runningAppList.add(packageOps);
                        }
                    }
                }
            }
        }
        return runningAppList;
    }

    public static List getRunningThirdPartyApps(Context context) {
        ActivityManager maxage = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> availableLruInfo = maxage.getRunningAppProcesses();
        List runningThirdPartyUids = new ArrayList();
        // The process name is looked up as a package name, so the list holds Integer UIDs only for
        // processes named exactly like an installed third-party package; a null process list gives
        // an empty result.
        for (int i = 0; availableLruInfo != null && i < availableLruInfo.size(); i++) {
            ActivityManager.RunningAppProcessInfo appProcessInfo = (ActivityManager.RunningAppProcessInfo) availableLruInfo.get(i);
            if (isThirdPartApp(context, appProcessInfo.processName)) {
                runningThirdPartyUids.add(Integer.valueOf(appProcessInfo.uid));
            }
        }
        return runningThirdPartyUids;
    }

    //get application context compatible api
    public static Context getApplicationContext(Context context) {
        Context applicationContext = null;
        // Returns the application context when there is one, otherwise the given context, which
        // may itself be null.
        if (context != null && context.getApplicationContext() != null) {
            applicationContext = context.getApplicationContext();
        } else {
            applicationContext = context;
        }
        return applicationContext;
    }

    public static void killRunningPackage(Context context, String packageName) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Background processes are killed first, then the whole package is force-stopped.
        am.killBackgroundProcesses(packageName);

        am.forceStopPackage(packageName);
    }

    public static boolean isProcessRunning(Context context, String processName) {
        boolean isRunning = false;

        if (!TextUtils.isEmpty(processName)) {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            // A match on the process name or on any package hosted in the process counts; a null
            // or empty name skips the lookup and returns false.
            for (int i = 0; processes != null && i < processes.size(); i++) {
                ActivityManager.RunningAppProcessInfo processInfo = processes.get(i);
                if (processName.equals(processInfo.processName)) {
                    isRunning = true;
                    break;
                } else {
                    String []pkgs = processInfo.pkgList;
                    for (int j = 0; (pkgs != null) && (j < pkgs.length); j++) {
                        if (processName.equals(pkgs[j])) {
                            return true;
                        }
                    }
                }
            }
        }

        return isRunning;
    }

    public static void putAppConfigTime(Context context, String key, long timeMillis) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, timeMillis);
        // commit writes synchronously before returning; its success result is ignored.
        editor.commit();
    }

    public static long getAppConfigTime(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A key never written reads as 0.
        return settings.getLong(key, 0);
    }
}
