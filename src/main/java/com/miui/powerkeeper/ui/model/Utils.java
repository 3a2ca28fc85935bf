/*
 * Static helpers over PackageManager. They list the apps that have a launcher activity, classify
 * apps as third-party or system, and collect the package names of third-party launcher apps. They
 * also measure a string's width with non-ASCII chars counted double, and look up labels and
 * ApplicationInfo, logging and returning null for unknown packages.
 */
package com.miui.powerkeeper.ui.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.miui.powerkeeper.ui.profile.ProfileConfigure;

import java.util.ArrayList;
import java.util.List;

public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * One entry is added per launcher activity, so an app with two launcher activities appears
     * twice.
     */
    public static ArrayList getAllApps(Context c) {
        ArrayList apps = new ArrayList();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager manager = c.getPackageManager();
        List infos = manager
                .queryIntentActivities(intent, 0);

        for (int i = 0; i < infos.size(); i++) {
            apps.add(((ResolveInfo) infos.get(i)).activityInfo.applicationInfo);
        }
        return apps;
    }


    /**
     * 10000 is Android's first application uid. Third-party means an app-range uid and no
     * FLAG_SYSTEM; a null info gives false.
     */
    public static boolean isThirdPartApp(ApplicationInfo info) {
        if (info != null && info.uid >= 10000 && (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return true;
        }
        return false;
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        if (info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
            return true;
        }
        return false;
    }


    /**
     * Package names can repeat, following getAllApps.
     */
    public static ArrayList getHideModeApps(Context c, ProfileConfigure cfg) {
        ArrayList hideApps = new ArrayList();
        ArrayList allApps = getAllApps(c);
        for (ApplicationInfo info : (ArrayList<ApplicationInfo>) allApps) {
            if (isThirdPartApp(info)) {
                hideApps.add(info.packageName);
            }
        }
        return hideApps;
    }

    /**
     * For example, "ab" followed by one CJK char gives 1 + 1 + 2 = 4. Char 0 and 127 count as 2,
     * and a surrogate pair counts as 4.
     */
    public static int getStringLength(CharSequence s) {
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch > 0 && ch < 127) {
                len++;
            } else {
                len += 2;
            }
        }
        return len;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static String getPackageLabel(Context c, String packageName) {
        String label = null;
        PackageManager pm = c.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            label = info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageLabel", e);
        }
        return label;
    }

    public static ApplicationInfo getApplicationInfo(Context c, String packageName) {
        ApplicationInfo info = null;
        PackageManager pm = c.getPackageManager();
        try {
            info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getApplicationInfo", e);
        }
        return info;
    }

}
