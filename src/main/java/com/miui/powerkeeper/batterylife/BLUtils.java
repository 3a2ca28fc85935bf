/*
 * Static helpers for the battery-life code: they resolve a uid or package to an app label through
 * PackageManager, map power-mode numbers to names, and test feature bits against the shared
 * mutable FEATURE_FLAG. They also read system nodes as text, either directly or through a remote
 * service, and store or load one Java-serialized object per file. writeFile and readFile are a
 * pair: what one serializes, the other returns as an Object that callers must cast. File helpers
 * print errors and return null, and do not throw.
 */
package com.miui.powerkeeper.batterylife;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class BLUtils {
    private static final String TAG = "BLUtils";

    public static final int FLAG_HISTORYICAL = 1; // 历史信息
    public static final int FLAG_SCREEN_OFF_ACTIVE = 1 << 1; // 息屏后活跃
    /**
     * Bit 4, value 16; bits 2 and 3 are not defined here.
     */
    public static final int FLAG_NEXT = 1 << 4;

    public static final String YUNKONG_FUNCTION_BATTERY_LIFE  = "battery_life_do_log";
    
    public static final float FLUCTUATION_ABNORMAL_BOUNDARY = 0.1f; // 波动情况异常数据的范围,与平均值的差距大于0.1即为差异大
    public static final int HISTORY_FLUCTUATION = 7;
    public static final int BATTERY_LIFE_UNUSUAL_MIN = 3;
    public static final int HISTORY_BATTERY_DRY_MAX = 7;
    public static final int HISTORY_BATTERY_LIFE_MAX = 7;
    public static final int HISTORY_AVERAGE_DRY_DEFAULT_DAYS = 7; // 历史用电均值天数
    public static final int MIN_DURATION_TIME_SEC = 20; // 几秒以内的持续时间的考虑为异常
    /**
     * Bitmask read by isFlagSupport; as a non-final static it starts at 0, so every flag tests
     * unsupported until something assigns it.
     */
    public static int FEATURE_FLAG;
    /**
     * No instances; all members are static.
     */
    private BLUtils() {
    }

    /**
     * The app's label, "Unknown" when the package is not installed.
     */
    public static String getAppNameByPkg(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    /**
     * Unlike getAppNameByPkg, this goes through getPackageForUid, so a uid up to 1000 becomes a
     * number string or "system" that getApplicationInfo may not find, giving "Unknown" plus a
     * printed stack trace.
     */
    public static String getAppNameByUid(Context context, int uid) {
        PackageManager pm = context.getPackageManager();
        String packageName = getPackageForUid(context, uid);
        String name;
        try {
            name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            name = "Unknown";
        }
        return name;
    }

    /**
     * Uids below 1000 return their decimal string and 1000 returns "system". Others return the
     * first package listed for the uid, or the decimal string when none is listed: uid 10123 with
     * no packages gives "10123". For a shared uid, only the first package counts.
     */
    public static String getPackageForUid(Context context, int uid) {
        if (uid < 1000) {
            return uid + "";
        } else if (uid == 1000) {
            return "system";
        } else {
            PackageManager pm = context.getPackageManager();
            String[] packageNames = pm.getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return uid + "";
            }
            return packageNames[0];
        }
    }

    /**
     * Only modes 1, 2 and 3 get their own names, the same three that isPowerModeSupport accepts;
     * any other value keeps the default label.
     */
    static String getPowerModeName(int mode) {
        String powerModeName = "其它";
        switch (mode) {
            case 1:
                powerModeName = "性能模式";
                break;
            case 2:
                powerModeName = "均衡模式";
                break;
            case 3:
                powerModeName = "普通省电模式";
                break;
        }
        return powerModeName;
    }

    /**
     * Null when the connection info is null.
     */
    static String getWifiSSID(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        if (info != null) {
            return info.getSSID();
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against Build.DEVICE; empty or null input is false, not an
     * error.
     */
    public static boolean isCurrentDevice(String devices) {
        if (TextUtils.isEmpty(devices)) {
            return false;
        }
        return devices.equals(Build.DEVICE);
    }

    /**
     * True if any bit of flag is set. With FEATURE_FLAG 3 and FLAG_NEXT (16): 3 & 16 = 0, so
     * false.
     */
    public static boolean isFlagSupport(int flag) {
        return (FEATURE_FLAG & flag) != 0;
    }

    static boolean isPowerModeSupport(int mode) {
        switch (mode) {
            case 1:
            case 2:
            case 3:
                return true;
        }
        return false;
    }

    /**
     * Elements are joined with no separator and must be non-null; a null or empty list gives null,
     * not "".
     */
    static String listToString(List list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object item : list) {
            sb.append(item.toString());
        }
        return sb.toString();
    }

    /**
     * Returns start minus end: " 120 " and "100" give 20. Unparsable text gives 0 after a stack
     * trace, so 0 also means failure; null arguments throw.
     */
    static long numberStringSubtract(String dataStart, String dataEnd) {
        long result = 0;
        try {
            long mStart = Long.valueOf(dataStart.trim());
            long mEnd = Long.valueOf(dataEnd.trim());
            result = mStart - mEnd;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing file or a read or class error gives null, which callers cannot tell from a stored
     * null.
     */
    public static Object readFile(String path) {
        File file = new File(path);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file.toString());
             ObjectInputStream o_in = new ObjectInputStream(in)){
            return o_in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a node this app may not open itself (e.g. under /d) through the whetstone service;
     * null without the service.
     */
    public static String readSysNodeInfoByWhetstone(String sysNodePath) {
        // asInterface yields null when no service is registered under this name.
        IWhetstoneActivityManager ws = IWhetstoneActivityManager.Stub.asInterface(
                ServiceManager.getService("whetstone.activity"));
        if (ws == null) {
            return null;
        }
        try {
            return ws.readSysNodeInfo(sysNodePath);
        } catch (RemoteException e) {
            Log.e(TAG, "readSysNodeInfoByWhetstone " + sysNodePath, e);
            return null;
        }
    }

    /**
     * A missing file or one reporting zero length gives null. Lines are joined with \n and the
     * final newline is dropped; an IOException part-way returns what was read so far.
     */
    public static String readSysNodeInfo(String sysNodePath) {
        File file = new File(sysNodePath);
        if (!file.exists() || file.length() <= 0L) return null;
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(sysNodePath))) {
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first) {
                    first = false;
                } else {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Replaces the whole file with one serialized object; a failed createNewFile is only printed,
     * and the write is still attempted.
     */
    public static void writeFile(String path, Serializable saveObj) {
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (FileOutputStream fileout = new FileOutputStream(file.toString());
             ObjectOutputStream objectOut = new ObjectOutputStream(fileout)) {
            objectOut.writeObject(saveObj);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
