/*
 * Static helpers that answer questions about apps and processes through PackageManager,
 * ActivityManager and the /proc file system: which apps are installed, their uid, icon, label and
 * version, which permissions they hold, whether they are system or third-party apps, and whether a
 * process is running. The methods share no state besides TAG and can be called in any order.
 * Methods that catch a lookup failure log it and return a fallback instead: an empty list, null,
 * -1, 0, false, or the package name itself for a label. Process lookups come in two kinds: reading
 * /proc/<pid>/cmdline directly, and asking ActivityManager for its running processes.
 */
package com.miui.powerkeeper.ui.profile;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import miui.maml.util.AppIconsHelper;

public class PackageUtil {
    private static final String TAG = PackageUtil.class.getSimpleName();

    // Lists the apps installed for the given user
    public static List<ApplicationInfo> getAllApps(Context context, int userId) {
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        try {
            // Goes through ActivityThread's package manager binder, so apps of another user can be
            // listed by userId; any exception leaves the empty list.
            ParceledListSlice<ApplicationInfo> list =
                    ActivityThread.getPackageManager().getInstalledApplications(0, userId);
            apps = list.getList();
        } catch (Exception e) {
            Log.e(TAG, "getAllApps", e);
        }

        return apps;
    }

    /**
     * Lists the apps of the context's own user; any exception returns an empty list rather than
     * null.
     */
    public static List<ApplicationInfo> getAllApps(Context context) {
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        try {
            apps = context.getPackageManager().getInstalledApplications(0);
        } catch (Exception e) {
            Log.e(TAG, "getAllApps", e);
        }

        return apps;
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline and turns its NUL separators into spaces before
     * trimming. If that yields null, it falls back to matching the pid among ActivityManager's
     * running processes. Finally a ":suffix" is cut off, so the result is null only when neither
     * source knows the pid.
     */
    public static String getPackageNameByPid(Context context, int pid) {
        String packageName = null;
        try {
            BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File("/proc/" + pid + "/cmdline"))));
            packageName = localBufferedReader.readLine();
            localBufferedReader.close();
            if (packageName != null) {
                packageName = packageName.replace('\0', ' ').trim();
            }
        } catch (Exception e) {
            Log.e(TAG, "getPackageNameByPid", e);
        }
        if (packageName == null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (RunningAppProcessInfo rapi : am.getRunningAppProcesses()) {
                if (rapi.pid == pid) {
                    packageName = rapi.processName;
                    break;
                }
            }
        }
        int pos = -1;
        // The cut happens only when the first colon is past position 0: "com.foo:push" becomes
        // "com.foo", while ":x" is kept whole.
        if (packageName != null && (pos = packageName.indexOf(":")) > 0) {
            packageName = packageName.substring(0, pos);
        }
        return packageName;
    }

    public static Drawable getIconByPackageName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Drawable d = null;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            // When the helper has no icon, the app's own icon is loaded; an unknown package
            // returns null.
            d = AppIconsHelper.getIconDrawable(context.getApplicationContext(), appInfo, pm, 60000L);
            if (d == null) {
                d = appInfo.loadIcon(pm);
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getIconByPackageName", e);
        }

        return d;
    }

    /**
     * Resolves the uid in the context's user; the overload below takes an explicit userId. Both
     * return -1 for an unknown package.
     */
    public static int getUidByPackageName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        int uid = -1;
        try {
            uid = pm.getPackageUid(packageName, context.getUserId());
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getUidByPackageName", e);
        }
        return uid;
    }

    public static int getUidByPackageName(Context context, String packageName, int userId) {
        PackageManager pm = context.getPackageManager();
        int uid = -1;
        try {
            uid = pm.getPackageUid(packageName, userId);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getUidByPackageName", e);
        }
        return uid;
    }

    /**
     * Uses getApplicationInfo, while isInstalledPackage uses getPackageInfo; both return false for
     * an unknown package.
     */
    public static boolean checkPackageInstalled(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            if (info != null) {
                isInstalled = true;
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "checkPackageInstalled", e);
        }

        return isInstalled;
    }

    public static boolean hasInternetPermission(PackageManager pkgMgr, String pkgName) {
        boolean has = (pkgMgr.checkPermission(Manifest.permission.INTERNET, pkgName) == PackageManager.PERMISSION_GRANTED);
        return has;
    }

    public static boolean hasLocationPermission(PackageManager pkgMgr, String pkgName) {
        // True when any one of fine, coarse or mock location is granted.
        boolean has = (pkgMgr.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pkgName) == PackageManager.PERMISSION_GRANTED ||
                pkgMgr.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pkgName) == PackageManager.PERMISSION_GRANTED ||
                pkgMgr.checkPermission("android.permission.ACCESS_MOCK_LOCATION", pkgName) == PackageManager.PERMISSION_GRANTED);
        return has;
    }

    public static boolean isSystemApp(Context context, String packageName) {
        boolean isSys = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            isSys = isSystemApp(info);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "isSystemApp", e);
        }
        return isSys;
    }

    // Looks the package up in the given user
    public static boolean isSystemApp(Context context, String packageName, int userId) {
        boolean isSys = false;
        try {
            // This package manager can return null instead of throwing, so a null result is logged
            // and reported as false.
            ApplicationInfo info = ActivityThread.getPackageManager().getApplicationInfo(packageName, 0, userId);
            if (info != null) {
                isSys = isSystemApp(info);
            } else {
                Log.d(TAG, "info is null when get "+ packageName + " in " + userId);
            }
        } catch (Exception e) {
            Log.e(TAG, "isSystemApp", e);
        }
        return isSys;
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        // Tests only FLAG_SYSTEM, so a preinstalled app that received an update still counts as
        // system.
        return ((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0);
    }

    /**
     * Both conditions must hold: uid at or above FIRST_APPLICATION_UID (10000) and no FLAG_SYSTEM.
     * A non-system package below that uid, such as one sharing a system uid, is neither a system
     * app nor a third-party app by these two checks.
     */
    public static boolean isThirdPartApp(ApplicationInfo info) {
        return info.uid >= Process.FIRST_APPLICATION_UID
                && ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
    }

    public static String getAppVersion(PackageManager pkgMgr, String pkgName) {
        String version = null;
        try {
            // GET_UNINSTALLED_PACKAGES lets a package that was uninstalled but kept its data still
            // resolve; a package that cannot be found returns null.
            PackageInfo info = pkgMgr.getPackageInfo(pkgName,
                    PackageManager.GET_UNINSTALLED_PACKAGES
                            | PackageManager.GET_DISABLED_COMPONENTS
                            | PackageManager.GET_SIGNATURES
            );
            version = info.versionName;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getAppVersion", e);
        }

        return version;
    }

    public static int getAppVersionCode(PackageManager pkgMgr, String pkgName) {
        int code = 0;
        try {
            PackageInfo info = pkgMgr.getPackageInfo(pkgName,
                    PackageManager.GET_UNINSTALLED_PACKAGES
                            | PackageManager.GET_DISABLED_COMPONENTS
                            | PackageManager.GET_SIGNATURES
            );
            // A package that cannot be found yields 0.
            code = info.versionCode;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getAppVersionCode", e);
        }

        return code;
    }

    public static String getSelfVersion(Context context) {
        String version = null;
        try {
            PackageManager pkgMgr = context.getPackageManager();
            PackageInfo pi = pkgMgr.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_UNINSTALLED_PACKAGES
                            | PackageManager.GET_DISABLED_COMPONENTS
                            | PackageManager.GET_SIGNATURES
            );
            version = pi.versionName;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getSelfVersion", e);
        }

        return version;
    }

    public static boolean isInstalledPackage(Context context, String pkgName) {
        boolean installed = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (info != null) {
                installed = true;
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "isInstalledPackage", e);
        }

        return installed;
    }

    public static boolean isRunningForeground(Context context, String pkgName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the one on top, and compares the package of its top activity
        // with pkgName.
        List<RunningTaskInfo> appTaskList = am.getRunningTasks(1);

        String topPkgName = appTaskList.get(0).topActivity.getPackageName();

        return TextUtils.equals(topPkgName, pkgName);
    }

    public static PackageInfo getPackageInfoByName(Context context, String packageName) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getPackageInfoByName", e);
        }
        return info;
    }

    public static CharSequence getLableByPackageName(Context context, String packageName) {
        // The package name is returned as the label when the package cannot be found or has no
        // label.
        CharSequence lable = packageName;
        try {
            PackageManager pkgMgr = context.getPackageManager();
            PackageInfo info = pkgMgr.getPackageInfo(packageName, 0);
            if (info != null && info.applicationInfo != null) {
                CharSequence tmp = info.applicationInfo.loadLabel(pkgMgr);
                if (tmp != null) {
                    lable = tmp;
                }
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getLableByPackageName", e);
        }

        return lable;
    }

    /**
     * Returns the pid of the first /proc entry whose cleaned cmdline equals procName exactly.
     * "com.foo" does not match "com.foo:push". Returns -1 for an empty name or no match. A pid
     * whose cmdline cannot be opened is skipped; any other read error returns -1 and ends the scan.
     */
    public static int isProcRunning(String procName) {
        int pid = -1;
        if (!TextUtils.isEmpty(procName)) {
            try {
                File dir = new File("/proc");
                if (!dir.isDirectory()) {
                    return pid;
                }

                String[] files = dir.list();
                if (files == null) {
                    return pid;
                }

                for (String cur : files) {
                    // Only all-digit entries under /proc are process directories; others such as
                    // "self" are skipped.
                    if (TextUtils.isDigitsOnly(cur)) {
                        String cmdLinePath = String.format("/proc/%s/cmdline", cur);
                        File cmdLine = new File(cmdLinePath);
                        FileInputStream fis;
                        try {
                            fis = new FileInputStream(cmdLine);
                        } catch (FileNotFoundException e) {
                            // A pid that exited between listing and opening is skipped.
                            continue;
                        }
                        InputStreamReader reader = new InputStreamReader(fis);
                        BufferedReader br = new BufferedReader(reader);
                        String name = br.readLine();
                        if (name != null) {
                            name = name.replace('\0', ' ').trim();
                            if (TextUtils.equals(name, procName)) {
                                pid = Integer.parseInt(cur);
                            }
                        }
                        br.close();
                        reader.close();
                        fis.close();

                        // The scan stops at the first match, so if several processes share the
                        // name, the one listed first wins; listing order is whatever File.list
                        // returns.
                        if (pid != -1) {
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "isProcRunning", e);
            }
        }
        return pid;
    }

    /**
     * Unlike isProcRunning, this matches either a process name or any package hosted in a process.
     * For example, "com.foo" matches a process named "com.foo:push" whose pkgList contains
     * "com.foo". An empty name or a null process list returns false.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        boolean isRunning = false;

        if (TextUtils.isEmpty(processName)) {
            return isRunning;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> pids = am.getRunningAppProcesses();
        if (pids == null) {
            return isRunning;
        }

        for (int i = 0; i < pids.size(); i++) {
            RunningAppProcessInfo info = pids.get(i);
            if (processName.equals(info.processName)) {
                isRunning = true;
                break;
            } else {
                String[] names = info.pkgList;
                if (names != null) {
                    for (int j = 0; j < names.length; j++) {
                        // This break leaves only the inner loop; the outer loop keeps scanning,
                        // but isRunning stays true once set.
                        if (processName.equals(names[j])) {
                            isRunning = true;
                            break;
                        }
                    }
                }
            }

        }
        return isRunning;
    }
}
