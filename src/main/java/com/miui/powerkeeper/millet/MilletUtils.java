/*
 * Static helpers that gather process, uid, notification, backup and cloud-config facts for the
 * millet code, mostly by scanning ActivityManager's running-process list or asking system services
 * over binder. Most lookups catch their own exceptions and fall back to -1, null, false or an
 * empty collection. getScreenOffMilletMode turns a cloud string into one of the CLOUD_* mode codes
 * through getCloudStateDevice, and also refills the shared mCloudBlackModeApps set.
 * getCloudBlackApps therefore reflects only what the latest such call parsed. isBackupActive keeps
 * a small static cache (isBackuping, queryBackupTime), so its answer can be up to BACKUP_INTERVAL
 * old.
 */
package com.miui.powerkeeper.millet;

import android.app.ActivityManager;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DropBoxManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;

import com.android.internal.net.VpnConfig;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.PowerKeeperPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.app.backup.BackupManager;
import miui.process.ProcessManager;
import miui.process.RunningProcessInfo;

public class MilletUtils {
    /**
     * Milliseconds; 120 * 1000 = 120000, so a cached backup answer is reused for two minutes of
     * uptime unless forceUpdate is passed.
     */
    public static int BACKUP_INTERVAL = 120 * 1000;
    private static String TAG = "MilletUtils";
    /**
     * Starts false and queryBackupTime starts at 0, so during the first two minutes after boot
     * isBackupActive returns false without asking the service unless forced.
     */
    private static boolean isBackuping = false;
    private static long queryBackupTime;
    /**
     * Matched as substrings of installed package names in isInstalledCtsApps, not as exact names.
     */
    public static String[] CTS_NAME = {"android.net.cts", "com.android.cts.verifier", "android.cts"};
    /**
     * Returned directly by getCloudBlackApps, not copied, so callers see later refills made by
     * getScreenOffMilletMode.
     */
    private static Set<String> mCloudBlackModeApps = new HashSet<String>();

    /**
     * Mode codes returned by getScreenOffMilletMode: 5 means no usable entry for this device was
     * found, and 6 means getCloudStateDevice could not parse a matching entry.
     */
    public static int CLOUD_WHITE_OPEN = 1;
    public static int CLOUD_WHITE_CLOSE = 2;
    public static int CLOUD_BLACK_OPEN = 3;
    public static int CLOUD_BLACK_CLOSE = 4;
    public static int CLOUD_WHITE_BLACK_INVALID = 5;
    public static int CLOUD_WHITE_BLACK_ERROR = 6;


    /**
     * Read once when the class loads; later changes to the property are not seen.
     */
    public static boolean SPEC_CONFIG = SystemProperties.getBoolean("persist.sys.millet.newversion", false);
    /**
     * True for the three listed device names, or when the property is set, and in both cases only
     * on SDK R or newer.
     */
    public static boolean VERSION_TWO = (Build.DEVICE.equals("ingres") || Build.DEVICE.equals("zeus") || Build.DEVICE.equals("cupid") || SPEC_CONFIG)
            && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    /**
     * Takes the VPN config of the calling user, maps its owning package (config.user) to a uid,
     * and returns -1 when no VPN is active, the package is unknown or any call throws.
     */
    public static int getActiveVpnUid(Context context) {
        int uid = -1;
        try {
            VpnConfig config = context.getSystemService(android.net.VpnManager.class)
                    .getVpnConfig(android.os.UserHandle.myUserId());
            if (config != null) {
                uid = getUidByPackageName(context, config.user);
            }
        } catch (Exception e) {
            Log.e(TAG, "getActiveVpnUid err", e);
        }
        if (uid != -1) {
            Log.d(TAG, "active vpn name:" + uid);
        }
        return uid;
    }

    public static Set<String> getCloudBlackApps() {
        return mCloudBlackModeApps;
    }

    /**
     * Expects "prefix:dev1-a/b,dev2-a/b", where a is the domestic flag and b the global flag.
     * Example on device zeus: "whitedevices:zeus-true/false" gives item "zeus-true/false", then
     * "true/false", then ["true","false"]. A domestic build reads "true" and returns whiteOpen,
     * and an international build reads "false" and returns whiteClose. Items match by prefix, so
     * "zeusx-..." also matches zeus. No matching item, or a missing piece that throws, yields
     * CLOUD_WHITE_BLACK_ERROR.
     */
    private static int getCloudStateDevice(String raw, int whiteOpen, int whiteClose) {
        try {
            String[] arr = raw.split(":");
            String device = arr[1];
            String[] arrDevices = device.split(",");
            for (String item : arrDevices) {
                if (item.startsWith(android.os.Build.DEVICE)) {
                    String[] deviceConfig = item.split("-")[1].split("/");
                    if (miui.os.Build.IS_INTERNATIONAL_BUILD) {
                        // global
                        return ("true".equals(deviceConfig[1]) ? whiteOpen : whiteClose);
                    } else {
                        // domestic
                        return ("true".equals(deviceConfig[0]) ? whiteOpen : whiteClose);
                    }
                }
            }
            Log.d(TAG, "parse error:" + raw);
        } catch (Exception e) {
            Log.e(TAG, "getCloudStateDevice pair", e);
        }
        return CLOUD_WHITE_BLACK_ERROR;
    }

    /**
     * Returns the subset of pids whose process info has mLocationForeground set. The first
     * exception ends the loop, so pids after a failure are never checked and only the matches
     * found so far are returned.
     */
    public static List<Integer> getHasForegroundService(ArrayList<Integer> pids) {
        List<Integer> results = new ArrayList<Integer>();
        boolean locationFg = false;
        Object info = new RunningProcessInfo();
        Class clz = info.getClass();

        // The field is read via reflection since it may be missing on some builds
        for (int pid : pids) {
            try {
                Field fd = clz.getField("mLocationForeground");
                RunningProcessInfo miuiInfo = ProcessManager.getRunningProcessInfoByPid(pid);

                // A null info from ProcessManager counts as false; otherwise the reflected Boolean
                // is unboxed.
                locationFg = miuiInfo != null && (boolean) fd.get(miuiInfo);
                if (miuiInfo != null && locationFg) {
                    Log.d(TAG, "pid=" + pid + " isHasForegroundService=" + locationFg);
                    results.add(pid);
                }
            } catch (Exception e) {
                Log.e(TAG, "pid=" + pid + " isHasForegroundService: ", e);
                break;
            }
        }
        return results;
    }

    /**
     * Asks the activity manager, through a MIUI binder transaction, for the package held on.
     */
    public static String getHoldOnPackage() {
        // Stays "" below Q and on any failure. A successful reply may still carry a null string,
        // so callers can receive null.
        String name = "";

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            IBinder service = ServiceManager.getService("activity");
            Parcel data = Parcel.obtain();
            Parcel replay = Parcel.obtain();

            try {
                data.writeInterfaceToken("android.app.IActivityManager");
                // The transaction code is not hardcoded: it is read from a static field of the
                // MIUI transaction class at runtime, hence getInt(null).
                Class clz = Class.forName("android.os.MiuiBinderTransaction$IActivityManager");
                Field fd = clz.getDeclaredField("TRANSACT_ID_GET_PACKAGE_HOLD_ON");
                service.transact(fd.getInt(null), data, replay, 0);
                // Rethrows any exception the service wrote into the reply before the string is
                // read; the empty catch then leaves name as "".
                replay.readException();

                name = replay.readString();
            } catch (Exception e){
            } finally {
                // Both parcels are recycled on every path, including after a swallowed exception.
                replay.recycle();
                data.recycle();
            }
        }

        if (name != null && !name.isEmpty())
            Log.d(TAG, "getHoldOnPackage name=" + name);

        return name;
    }

    /**
     * DEFAULT_INPUT_METHOD holds "package/component", and the part before the slash is returned.
     * Example "a.b.ime/.Svc" gives "a.b.ime". The setting and its package part must each be longer
     * than 4 characters, otherwise the result is null.
     */
    public static String getImeName(Context context) {
        String ime = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (ime != null && ime.length() > 4) {
            String[] imes = ime.split("/");
            if (imes[0] != null && imes[0].length() > 4) {
                return imes[0];
            }
        }
        return null;
    }

    /**
     * Collects the tags of active notifications posted by the downloads provider, using the user
     * id of that provider's uid. Untagged notifications are skipped, and an empty set is returned
     * when there are none or a call throws.
     */
    public static Set<String> getMarketDownloadNotification(Context context) {
        Set<String> res = new HashSet<String>();
        int uid = getUidByPackageName(context, "com.android.providers.downloads");
        try {
            INotificationManager inm = INotificationManager.Stub.asInterface(
                    ServiceManager.getService(Context.NOTIFICATION_SERVICE));

            List<StatusBarNotification> notificationList =
                    inm.getAppActiveNotifications("com.android.providers.downloads", UserHandle.getUserId(uid)).getList();
            if (notificationList == null || notificationList.isEmpty()) return res;
            for (StatusBarNotification sbn : notificationList) {
                Log.d(TAG, "noti tag=" + sbn.getTag() + " pkg=" + sbn.getOpPkg());
                if (sbn.getTag() != null) {
                    res.add(sbn.getTag());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMarketDownloadNotification", e);
        }
        return res;
    }

    /**
     * Scans running processes for the uid and copies the matching pids into an int[]. No match or
     * an exception gives a zero-length array, never null.
     */
    public static int[] getPidsForUid(int uid, Context context) {
        int[] res = new int[0];
        List<Integer> tmp = new ArrayList<Integer>();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (proc.uid == uid) {
                    tmp.add(proc.pid);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getAppAllPids", e);
        }
        if (tmp.size() == 0) {
            return res;
        }
        res = new int[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            res[i] = tmp.get(i);
        }
        return res;
    }

    /**
     * A new array is built on each call, so callers may modify it freely.
     */
    public static String[] getRestrictActions() {
        return new String[]{
                Intent.ACTION_BATTERY_CHANGED,
                WifiManager.NETWORK_STATE_CHANGED_ACTION,
                DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED,
                WifiManager.RSSI_CHANGED_ACTION,
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
        };
    }

    /**
     * Keyed by uid, so when several processes share a uid only the last one listed keeps its name
     * in the map.
     */
    public static Map<Integer, String> getRunningApp(Context context) {
        Map<Integer, String> packages = new HashMap<Integer, String>();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (proc.processName != null) {
                    packages.put(proc.uid, proc.processName);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getRunningApp", e);
        }
        return packages;
    }

    /**
     * Segments are separated by ';'. Example on domestic zeus:
     * "whitedevices:zeus-true/true;blackdevices:zeus-false/true;blackapps:a,b". The first segment
     * gives CLOUD_WHITE_OPEN, the second is ignored because the mode is already white-open, and
     * the third sets the black apps to {a,b}, so the result is 1. Inputs shorter than 5 characters
     * return CLOUD_WHITE_BLACK_INVALID at once.
     */
    public static int getScreenOffMilletMode(String raw) {
        int mode = CLOUD_WHITE_BLACK_INVALID;
        if (raw == null || raw.isEmpty() || raw.length() < 5) return mode;

        String[] whiteBlackArr = raw.split(";");
        for (String s : whiteBlackArr) {
            // white
            if (s.startsWith("whitedevices:") && s.contains(android.os.Build.DEVICE)) {
                mode = getCloudStateDevice(s, CLOUD_WHITE_OPEN, CLOUD_WHITE_CLOSE);
                continue;
            }

            // black
            if (mode == CLOUD_WHITE_BLACK_INVALID
                    || mode == CLOUD_WHITE_BLACK_ERROR
                    || mode == CLOUD_WHITE_CLOSE) {
                if (s.startsWith("blackdevices:") && s.contains(android.os.Build.DEVICE)) {
                    mode = getCloudStateDevice(s, CLOUD_BLACK_OPEN, CLOUD_BLACK_CLOSE);
                    continue;
                }
            }

            // blackapps
            if (s.startsWith("blackapps")) {
                // Clearing first means the last blackapps segment in the string replaces any
                // earlier one instead of merging with it.
                mCloudBlackModeApps.clear();
                String res = s.split(":")[1];
                for (String t : res.split(",")) {
                    mCloudBlackModeApps.add(t);
                }
            }
        }
        Log.d(TAG, "millemode: " + mode + " blackapps:" + mCloudBlackModeApps.toString());
        return mode;
    }


    /**
     * Returns -1 only for NameNotFoundException; getActiveVpnUid relies on this -1 as its
     * not-found signal.
     */
    public static int getUidByPackageName(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
            return appInfo.uid;

        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "not find packageName :" + pkg);
            return -1;
        }
    }

    /**
     * Returns the uid of the first running process with this pid, or -1 when the pid is not
     * running or the lookup throws.
     */
    public static int getUidForPid(int pid, Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (proc.pid == pid) {
                    return proc.uid;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getUidForPid", e);
        }
        return -1;
    }

    /**
     * Each running process is compared against all pids. Pids that are not running are silently
     * left out, and duplicate uids collapse, so the set can be smaller than pids.
     */
    public static Set<Integer> getUidForPid(int[] pids, Context context) {
        Set<Integer> uids = new HashSet<Integer>();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                for (int i = 0; i < pids.length; i++) {
                    if (proc.pid == pids[i]) {
                        uids.add(proc.uid);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getUidForPid", e);
        }
        return uids;
    }

    /**
     * Process names must equal a listed package exactly, so processes with a suffixed name such as
     * "pkg:remote" do not match. Uid 0 is excluded by the uid > 0 check.
     */
    public static Set<Integer> getUidsForNames(Context context, List<String> pkgs) {
        Set<Integer> uids = new HashSet<Integer>();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (!proc.processName.isEmpty() && proc.uid > 0
                        && pkgs.contains(proc.processName)) {
                    uids.add(proc.uid);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getUidForNames", e);
        }
        return uids;
    }

    /**
     * Returns the live wallpaper's package. getWallpaperInfo is null for a static image wallpaper,
     * which gives null here.
     */
    public static String getWallpaperName(Context context) {
        WallpaperManager wallpaperManager =
                (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
        WallpaperInfo info = wallpaperManager.getWallpaperInfo();
        if (info != null) {
            return info.getPackageName();
        }
        return null;
    }

    /**
     * True when the uid's package (looked up when pkg is null) shows an ongoing download.
     */
    public static boolean getDownload(int uid, String pkg) {
        // When the observer cannot map the uid to a package, pkg stays null and the result is
        // false without querying notifications.
        if (pkg == null) {
            pkg = MilletUidObserver.getPkgNameByUid(uid);
        }
        return pkg != null && hasDownloadNotification(pkg, uid);
    }

    public static boolean isAppUid(int uid) {
        // Both bounds are inclusive, so only uids in the regular application range pass.
        return uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID;
    }

    /**
     * A notification counts as a download when it shows a progress bar: either indeterminate, or
     * with a non-zero EXTRA_PROGRESS_MAX. Example: max 100 at progress 40 gives true, while a
     * notification with no progress extras has max 0 and is skipped. The first match stops the
     * scan, and errors give false.
     */
    public static boolean hasDownloadNotification(String pkg, int uid) {
        boolean res = false;
        try {
            INotificationManager inm = INotificationManager.Stub.asInterface(
                    ServiceManager.getService(Context.NOTIFICATION_SERVICE));
            List<StatusBarNotification> notificationList =
                    inm.getAppActiveNotifications(pkg, UserHandle.getUserId(uid)).getList();

            if (notificationList == null || notificationList.isEmpty()) {
                return false;
            }

            for (StatusBarNotification sbn : notificationList) {
                Notification noti = sbn.getNotification();
                Bundle b = noti.extras;
                int max = b.getInt(Notification.EXTRA_PROGRESS_MAX);
                boolean ongoing = b.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) || max != 0;
                if (!ongoing) continue;
                else {
                    res = true;
                    Log.d(TAG, "download uid =" + uid + " pkg=" + pkg);
                    break;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "hasDownloadNotification", e);
        }
        return res;
    }

    /**
     * Probes for the same reflected field that getHasForegroundService reads, so callers can test
     * for it before relying on that method.
     */
    public static boolean hasForegroundField() {
        try {
            Object info = new RunningProcessInfo();
            Class clz = info.getClass();
            Field fd = clz.getField("mLocationForeground");
            return true;
        } catch (NoSuchFieldException e) {
            Log.d(TAG, "no foregroundservices field----");
            return false;
        }
    }

    /**
     * Example: with queryBackupTime 0, a call at uptime 300000 refreshes. A call at 350000 is only
     * 50000 later, under 120000, so it returns the cached value. If the refresh throws,
     * queryBackupTime has already advanced and isBackuping is left unchanged, so the next two
     * minutes return the earlier value while this call returns false.
     */
    public static boolean isBackupActive(Context context, boolean forceUpdate) {
        BackupManager manager = BackupManager.getBackupManager(context);
        if ((SystemClock.uptimeMillis() - queryBackupTime > BACKUP_INTERVAL) || forceUpdate) {
            queryBackupTime = SystemClock.uptimeMillis();
            try {
                isBackuping = !manager.isServiceIdle();
                return isBackuping;
            } catch (Exception e) {
                Log.e(TAG, "Could not access BackupManager: " + e.toString());
                return false;
            }
        } else {
            return isBackuping;
        }
    }

    public static boolean isCtsPackage(int uid, String packageName, Context context) {
        // When miui_optimization is switched off, every uid is treated as a test package.
        if (!SystemProperties.getBoolean("persist.sys.miui_optimization", true)) {
            return true;
        }
        String pkg = packageName;
            // An empty or null name falls back to a lookup by uid. A name counts when it has both
            // "android." and "cts", or contains ".gts.".
            if (TextUtils.isEmpty(pkg)) {
            pkg = PackageUtil.getPackageNameByUid(context, uid);
        }
        if (pkg == null) {
            return false;
        }
        else return (pkg.contains("android.") && pkg.contains("cts")) || (pkg.contains(".gts."));

    }

    public static boolean isFindDeviceOpen(Context context) {
        // Returns false whatever the context.
        return false;
    }

    public static boolean isInstalledCtsApps() {
        // Only third-party packages are checked, each against every CTS_NAME substring; a null or
        // empty set gives false.
        ArraySet<String> installedApp = PowerKeeperPackageManager.getInstalledThirdPartApps();
        if (installedApp != null && !installedApp.isEmpty()) {
            for (String app : installedApp) {
                for (String cts_name : CTS_NAME) {
                    if (app != null && app.contains(cts_name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSystemApp(Context context, int uid) {
        // Uids outside the application range are treated as system.
        if (uid < Process.FIRST_APPLICATION_UID || uid > Process.LAST_APPLICATION_UID) {
            return true;
        }
        try {
            PackageManager pm = context.getPackageManager();
            String[] pkgs = pm.getPackagesForUid(uid);
            // True if any package sharing the uid has the system, updated-system, vendor or
            // product flag. Any exception, including a null package array from getPackagesForUid,
            // also yields true.
            for (String pkg : pkgs) {
                ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
                if (appInfo != null) {
                    boolean res = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                            || appInfo.isVendor()
                            || appInfo.isProduct());
                    if (res) return true;
                } else {
                    Log.d(TAG, "isSystemApp uid=" + uid + " info null");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isSystemApp ", e);
            return true;
        }
        return false;
    }

    public static boolean isTopApp(int uid) {
        // Compares the process observer's cached uid state with PROCESS_STATE_TOP rather than
        // querying ActivityManager.
        boolean res = PowerKeeperManager.getInstance().getProcessObserver().getUidState(uid) == ActivityManager.PROCESS_STATE_TOP;
        if (res) {
            Log.d(TAG, "isTopApp uid = " + uid);
        }
        return res;
    }

    public static boolean isWebviewSandboxUid(int uid) {

        // Both conditions are required: the observer state must equal 3 and the uid must exceed
        // 90000.
        boolean res = PowerKeeperManager.getInstance().getProcessObserver().getUidState(uid) == 3;
        res = (res && uid > 90000);
        if (res) {
            Log.d(TAG, "isWebviewSandboxUid uid = " + uid);
        }
        return res;
    }

    public static boolean isWidget(int uid) {
        // Returns false for every uid.
        return false;
    }

    /**
     * Packs the flag as the char 'T' or 'F' under "freeze" and the boxed uids under "uids", then
     * hands the bundle to the events aggregator. An empty array sends an empty list.
     */
    public static void notifyFreezeEvent(boolean freeze, int[] uids) {
        final Bundle bd = new Bundle();
        bd.putChar("freeze", freeze ? 'T' : 'F');
        ArrayList<Integer> uid = new ArrayList<Integer>();
        for (int i = 0; i < uids.length; i++) {
            uid.add(uids[i]);
        }
        bd.putIntegerArrayList("uids", uid);
        PowerKeeperManager.getInstance().getEventsAggregator().notifyForFreeze(bd);
    }
}
