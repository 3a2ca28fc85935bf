/*
 * Static helpers that answer questions about installed packages and running processes for
 * power-management code. They draw on the PackageManager, the system package manager service,
 * ActivityManager, and the /proc file system. Process lookups read /proc/<pid>/cmdline and turn
 * the NUL-separated text into a process name. Several of them then cut a ":suffix" to get the
 * package name. Most lookups catch their own exceptions and return a fallback such as null, -1, 0,
 * false, an empty list or the package name itself, so callers must check for these values rather
 * than catch errors. The class keeps no state.
 */
package com.miui.powerkeeper.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageManagerCompat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import miui.maml.util.AppIconsHelper;

@SuppressWarnings("rawtypes")
public class PackageUtil {
    private static final String TAG = PackageUtil.class.getSimpleName();

    /**
     * Lists installed applications for the context's own user, with no extra flags. Any exception
     * gives an empty list rather than null, so callers can iterate over the result directly.
     */
    public static List getAllApps(Context context) {
        List apps = null;
        try {
            final PackageManager packageManager = context.getPackageManager();
            apps = packageManager.getInstalledApplications(0);
        } catch (Exception e) {
            Log.e(TAG, "getAllApps", e);
            apps = Lists.newArrayList();
        }
        return apps;
    }

    /**
     * Same as getAllApps(Context), but for the given user id. The query is chosen by SDK level.
     * Any exception gives an empty list.
     */
    public static List getAllApps(Context context, int userHandle) {
        List apps = null;
        try {
            apps = Lists.newArrayList();
            // The package manager of a context of that user lists that user's apps.
            apps = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    ? context.getPackageManager().getInstalledApplicationsAsUser(0, userHandle)
                    : context.createContextAsUser(UserHandle.of(userHandle), 0).getPackageManager()
                            .getInstalledApplications(0);
        } catch (Exception e) {
            Log.e(TAG, "getAllApps", e);
            apps = Lists.newArrayList();
        }

        return apps;
    }

    /**
     * Resolves a pid to a package name in two stages. It first reads the /proc cmdline, and only
     * if that read failed or yielded no line does it search ActivityManager's running processes.
     * Either name is cut at the first colon, so "com.example:remote" gives "com.example". The
     * result is null when the pid is found in neither source.
     */
    public static String getPackageNameByPid(Context context, int pid) {
        String procCmdline = null;
        FileInputStream in = null;
        InputStreamReader reader = null;
        BufferedReader buf = null;
        File file = new File("/proc/" + pid + "/cmdline");
        try {
            in = new FileInputStream(file);
            reader = new InputStreamReader(in);
            buf = new BufferedReader(reader);

            procCmdline = buf.readLine();
            if (procCmdline != null) {
                // Arguments in cmdline are separated by NUL bytes. Replacing them with spaces and
                // trimming removes the trailing NUL, so "com.foo\0" becomes "com.foo". Further
                // arguments would stay joined by spaces.
                procCmdline = procCmdline.replace('\0', ' ').trim();
            }
        } catch (Exception e) {
            Log.e(TAG, "getPackageNameByPid", e);
        } finally {
            // Each stream is closed in its own try so that one failed close does not skip the
            // others.
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        if (procCmdline == null) {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> appProcessList =
                    activityManager.getRunningAppProcesses();
            for (RunningAppProcessInfo appProcess : appProcessList) {
                if (appProcess.pid == pid) {
                    procCmdline = appProcess.processName;
                    break;
                }
            }
        }

        if (procCmdline != null) {
            int colon = procCmdline.indexOf(":");
            // The colon must come after at least one character to split, so a name that starts
            // with a colon is kept whole.
            if (colon > 0) {
                procCmdline = procCmdline.substring(0, colon);
            }
        }

        return procCmdline;
    }

    /**
     * Strips a ":suffix" the same way getPackageNameByPid does, so "com.example:push" gives
     * "com.example". Null input gives null.
     */
    public static String getPackageNameByProcessName(String processName) {
        String procName = null;
        if (processName != null) {
            procName = processName;
            int colon = procName.indexOf(":");
            if (colon > 0) {
                procName = procName.substring(0, colon);
            }
        }

        return procName;
    }

    /**
     * A uid can be shared by several packages, and only the first one listed is returned. When the
     * uid has no packages, the uid itself comes back as a decimal string, for example "12345", so
     * callers must not treat the result as a proven package name.
     */
    public static String getPackageNameByUid(Context context, int uid) {
        String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
        if (packageNames != null && packageNames.length > 0) {
            return packageNames[0];
        }

        return Integer.toString(uid);
    }

    /**
     * Tries the themed icon from AppIconsHelper first and falls back to the application's own
     * icon. The result is null when the package is not found.
     */
    public static Drawable getIconByPackageName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Drawable d = null;

        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            d = AppIconsHelper.getIconDrawable(context.getApplicationContext(), info, pm, 60000L);
            if (d == null) {
                d = info.loadIcon(pm);
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getIconByPackageName", e);
        }

        return d;
    }

    public static int getUidByPackageName(Context context, String packageName) {
        // Looks the package up in the caller context's own user.
        return getUidByPackageName(context, packageName, context.getUserId());
    }

    public static int getUidByPackageName(Context context, String packageName, int userId) {
        PackageManager pm = context.getPackageManager();
        // Stays -1 when the package does not exist for that user.
        int uid = -1;
        try {
            uid = PackageManagerCompat.getPackageUidAsUser(pm, packageName, userId);
        } catch (NameNotFoundException e) {
        }

        return uid;
    }

    /**
     * Unlike isInstalledPackage, a missing package here is not logged.
     */
    public static boolean checkPackageInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            if (ai != null) {
                isInstalled = true;
            }
        } catch (NameNotFoundException e) {
        }

        return isInstalled;
    }

    public static boolean hasInternetPermission(PackageManager pm, String packageName) {
        boolean isInternetGranted = pm.checkPermission(android.Manifest.permission.INTERNET,
                packageName) == PackageManager.PERMISSION_GRANTED;
        return isInternetGranted;
    }

    public static boolean hasLocationPermission(PackageManager pm, String packageName) {
        // Location access counts as granted when any one of the fine, coarse or mock location
        // permissions is granted.
        boolean isAccessLocationGranted = (pm.checkPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED)
                || (pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        packageName) == PackageManager.PERMISSION_GRANTED)
                || (pm.checkPermission("android.permission.ACCESS_MOCK_LOCATION",
                        packageName) == PackageManager.PERMISSION_GRANTED);
        return isAccessLocationGranted;
    }

    /**
     * Uses the calling user's package manager. A missing package is logged and gives false.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        boolean isSystem = false;
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(packageName, 0);
            isSystem = isSystemApp(info);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "isSystemApp", e);
        }

        return isSystem;
    }

    public static boolean isSystemApp(Context context, String packageName, int userId) {
        boolean isSystem = false;
        ApplicationInfo info = null;
        try {
            // Queries the system package manager service with an explicit user id, so packages of
            // other users can be checked. A null result or any exception gives false.
            info = ActivityThread.getPackageManager().getApplicationInfo(packageName, 0, userId);
            if (info != null) {
                isSystem = isSystemApp(info);
            } else {
                Log.d(TAG, "info is null when get " + packageName + " in " + userId);
            }
        } catch (Exception e) {
            Log.e(TAG, "isSystemApp", e);
        }

        return isSystem;
    }

    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // Only FLAG_SYSTEM is tested, and the > 0 comparison holds because the flag is a single
        // positive bit.
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
    }

    public static boolean isThirdPartApp(ApplicationInfo applicationInfo) {
        // The app id is the uid with its user part removed. For example, uid 1010123 has app id
        // 10123, which is at least FIRST_APPLICATION_UID, so that app counts as third-party if it
        // also lacks FLAG_SYSTEM.
        return UserHandle.getAppId(applicationInfo.uid) >= Process.FIRST_APPLICATION_UID
                && ((applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM)) == 0);
    }

    /**
     * Returns the version name, or null when the package is not found. The flags also admit
     * packages that were uninstalled with their data kept, and the flags are the same as in
     * getAppVersionCode and getSelfVersion.
     */
    public static String getAppVersion(PackageManager pm, String packageName) {
        String version = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS
                            | PackageManager.GET_SIGNATURES);
            version = info.versionName;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getAppVersion", e);
        }
        return version;
    }

    /**
     * Returns 0 when the package is not found. The value is read from the int versionCode field.
     */
    public static int getAppVersionCode(PackageManager pm, String packageName) {
        int versionCode = 0;
        try {
            PackageInfo info = pm.getPackageInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS
                            | PackageManager.GET_SIGNATURES);
            versionCode = info.versionCode;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getAppVersionCode", e);
        }
        return versionCode;
    }

    /**
     * Version name of the calling app itself, or null if the lookup fails.
     */
    public static String getSelfVersion(Context context) {
        String selfVersion = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS
                            | PackageManager.GET_SIGNATURES);
            selfVersion = info.versionName;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getSelfVersion", e);
        }
        return selfVersion;
    }

    public static boolean isInstalledPackage(Context context, String packageName) {
        boolean isInstalled = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) {
                isInstalled = true;
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "isInstalledPackage", e);
        }

        return isInstalled;
    }

    public static boolean isRunningForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for just one task, the most recent, and compares the package of its top activity
        // with the given name.
        RunningTaskInfo lastTask = am.getRunningTasks(1).get(0);
        ComponentName topActivity = lastTask.topActivity;

        String pkgForegroundActivity = topActivity.getPackageName();
        if (TextUtils.equals(pkgForegroundActivity, packageName)) {
            return true;
        } else {
            return false;
        }
    }

    public static PackageInfo getPackageInfoByName(Context context, String appName) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(appName, 0);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getPackageInfoByName", e);
        }
        return info;
    }

    /**
     * Falls back to the package name itself when the package or its label can't be found, so a
     * non-null name always gives a non-null result.
     */
    public static CharSequence getLabelByPackageName(Context context, String packageName) {
        CharSequence appLabel = packageName;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if (info != null && info.applicationInfo != null) {
                CharSequence label = info.applicationInfo.loadLabel(pm);
                if (label != null) {
                    appLabel = label;
                }
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getLabelByPackageName", e);
        }

        return appLabel;
    }

    /**
     * Scans /proc for a process whose cmdline, once NULs become spaces and the ends are trimmed,
     * equals procName exactly, and stops at the first match. The return value is that pid, or -1
     * for an empty name, no match, or an unlistable /proc. No colon suffix is removed, so
     * "com.example" does not match "com.example:push".
     */
    public static int isProcRunning(String procName) {
        int procId = -1;
        FileInputStream in = null;
        InputStreamReader reader = null;
        BufferedReader buf = null;

        if (!TextUtils.isEmpty(procName)) {
            try {
                File proc = new File("/proc");
                String pids[] = null;
                if (proc.isDirectory()) {
                    pids = proc.list();
                    if (pids == null) {
                        return procId;
                    }

                    for (String pid : pids) {
                        // Entries that are not all digits, such as "self", are not processes.
                        if (!TextUtils.isDigitsOnly(pid)) {
                            continue;
                        }

                        File f = new File(String.format("/proc/%s/cmdline", pid));
                        try {
                            in = new FileInputStream(f);
                            reader = new InputStreamReader(in);
                            buf = new BufferedReader(reader);

                            String procCmdline = buf.readLine();
                            if (procCmdline != null) {
                                procCmdline = procCmdline.replace('\0', ' ').trim();
                                if (TextUtils.equals(procCmdline, procName)) {
                                    procId = Integer.parseInt(pid);
                                }
                            }
                        } catch (IOException e) {
                            // A pid that exited between listing and opening is skipped.
                        }
                        // The streams are closed and set to null on every pass, so the next pid
                        // opens fresh ones and the finally block closes only what is still open.
                        if (buf != null) {
                            buf.close();
                            buf = null;
                        }
                        if (reader != null) {
                            reader.close();
                            reader = null;
                        }
                        if (in != null) {
                            in.close();
                            in = null;
                        }
                        // The loop breaks only after the streams are closed, so the match does not
                        // leave them open.
                        if (procId != -1) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any other exception ends the whole scan. The result is then -1 unless a match
                // was already recorded.
                Log.e(TAG, "isProcRunning", e);
            } finally {
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (IOException e) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return procId;
    }

    /**
     * Compares processName with each running process's name and with every package loaded into
     * that process. A package name therefore also matches when the package runs inside another
     * process. An empty name or a null process list gives false.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        if (TextUtils.isEmpty(processName)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (int i = 0; i < processes.size(); i++) {
                RunningAppProcessInfo appInfo = processes.get(i);

                if (processName.equals(appInfo.processName)) {
                    return true;
                }

                String pkgList[] = appInfo.pkgList;
                if (pkgList != null) {
                    for (int j = 0; j < pkgList.length; j++) {
                        if (processName.equals(pkgList[j])) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The pids of the package's processes: those named the package or "package:name".
     */
    public static List<Integer> getPidByPackageName(String packageName) {
        // Returns an empty list, not null, when the name is empty or /proc can't be listed.
        List<Integer> pids = new ArrayList<Integer>();
        String[] entries = new File("/proc").list();
        if (TextUtils.isEmpty(packageName) || entries == null) {
            return pids;
        }
        for (String pid : entries) {
            if (!TextUtils.isDigitsOnly(pid)) {
                continue;
            }
            // A pid that exited or can't be read gives null here and is skipped.
            String cmdline = FileUtil.readFromFile("/proc/" + pid + "/cmdline");
            if (cmdline == null) {
                continue;
            }
            // Only the first NUL-separated argument is the process name. For example,
            // "com.example:push\0" gives "com.example:push", which matches package com.example.
            int end = cmdline.indexOf('\0');
            String name = (end >= 0 ? cmdline.substring(0, end) : cmdline).trim();
            // Appending the colon to the prefix keeps "com.example" from matching a process of
            // "com.example2".
            if (name.equals(packageName) || name.startsWith(packageName + ":")) {
                pids.add(Integer.parseInt(pid));
            }
        }
        return pids;
    }

    /**
     * True when the package is installed and not disabled.
     */
    public static boolean checkPackageEnabled(Context context, String packageName) {
        // Makes two checks: the ApplicationInfo enabled flag, then the enabled-setting state. Only
        // the DEFAULT and ENABLED states pass, so a state such as DISABLED_USER gives false.
        PackageManager pm = context.getPackageManager();
        try {
            if (!pm.getApplicationInfo(packageName, 0).enabled) {
                return false;
            }
            int state = pm.getApplicationEnabledSetting(packageName);
            return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            // A missing package from either query counts as not enabled.
            return false;
        }
    }
}
