/*
 * Resolves uids and package names to display names, labels and uids through PackageManager,
 * formats millisecond durations, and maps type codes to labels. getPackageNameByUid first asks
 * PackageManager for the uid's packages. For uids below FIRST_APPLICATION_UID it then replaces
 * that answer with a name from ANDROID_IDS_INFO, so the AID_* constants and that array must stay
 * aligned. TimerEntry records are sorted in place, longest time first, through the shared
 * timerComparator. Maintenance mode is detected by reading UserHandle members through reflection
 * and comparing the current user id with the maintenance user id, and any reflection failure
 * leaves the answer false.
 */
package com.miui.powerkeeper.customerpower;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManagerCompat;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public  class CustomerPowerUtil {

    /**
     * Class name loaded by reflection in isMaintenanceModeEnable and getMaintenanceModeId, so its
     * members are read without a compile-time reference.
     */
    private static final String USER_HANDLE = "android.os.UserHandle";
    /**
     * Returned by getMaintenanceModeId when the MAINTENANCE_MODE_ID field cannot be read.
     */
    private static final int USER_NULL = -10000;
    private static final String TAG = CustomerPowerConstant.DEBUG + CustomerPowerUtil.class.getSimpleName();
    /**
     * Uids below this are treated as system ids in getPackageNameByUid and may have their
     * package-manager name replaced.
     */
    private static final int FIRST_APPLICATION_UID = 10000;


    /**
     * The AID_* values run without gaps from AID_SYSTEM (1000) to AID_OTA_UPDATE (1061), and each
     * one's name sits in ANDROID_IDS_INFO at the value minus 1000, so adding an id here means
     * adding its name at the matching position there.
     */
    public static final int AID_ROOT = 0;  /* traditional unix root user */

    /** System server */
    public static final int AID_SYSTEM = 1000;

    /** /system/bin/radio */
    public static final int AID_RADIO = 1001;

    /** bluetooth daemon */
    public static final int AID_BLUETOOTH = 1002;

    /** graphics devices */
    public static final int AID_GRAPHICS = 1003;

    /** input devices */
    public static final int AID_INPUT = 1004;

    /** audio devices */
    public static final int AID_AUDIO = 1005;

    /** camera devices */
    public static final int AID_CAMERA = 1006;

    /** log devices */
    public static final int AID_LOG = 1007;

    /** compass device */
    public static final int AID_COMPASS = 1008;

    /** mountd socket */
    public static final int AID_MOUNT = 1009;

    /** wifi subsystem */
    public static final int AID_WIFI = 1010;

    /** android debugger */
    public static final int AID_ADB = 1011;

    /** package installer */
    public static final int AID_INSTALL = 1012;

    /** mediaserver process */
    public static final int AID_MEDIA = 1013;

    /** DHCP client */
    public static final int AID_DHCP = 1014;

    /** sdcard_rw */
    public static final int AID_SDCARD_RW = 1015;

    /** vpn system */
    public static final int AID_VPN = 1016;

    /** keystore subsystem */
    public static final int AID_KEYSTORE = 1017;

    /** USB devices */
    public static final int AID_USB = 1018;

    /** DRM server */
    public static final int AID_DRM = 1019;

    /** MDNS Daemon */
    public static final int AID_MDNSR = 1020;

    /** GPS daemon */
    public static final int AID_GPS = 1021;

    /** deprecated, DO NOT USE */
    public static final int AID_UNUSED1 = 1022;

    /** media storage write access */
    public static final int AID_MEDIA_RW = 1023;

    /** MTP USB driver access */
    public static final int AID_MTP = 1024;

    /** deprecated, DO NOT USE */
    public static final int AID_UNUSED2 = 1025;

    /** /system/bin/drmrpc */
    public static final int AID_DRMRPC = 1026;

    /** nfc subsystem */
    public static final int AID_NFC = 1027;

    /** external storage read access */
    public static final int AID_SDCARD_R = 1028;

    /** NAT clat system */
    public static final int AID_CLAT = 1029;

    /** loop radio devices */
    public static final int AID_LOOP_RADIO = 1030;

    /** mediaDrm subsystem */
    public static final int AID_MEDIA_DRM = 1031;

    /** PackageManager */
    public static final int AID_PACKAGE_INFO = 1032;

    /** access to /mnt/sdcard/Pictures */
    public static final int AID_SDCARD_PICS = 1033;

    /** access to /mnt/sdcard/Music, /mnt/sdcard/Video */
    public static final int AID_SDCARD_AV = 1034;

    /** access to all of /mnt/sdcard */
    public static final int AID_SDCARD_ALL = 1035;

    /** log daemon */
    public static final int AID_LOGD = 1036;

    /** shared relro region */
    public static final int AID_SHARED_RELRO = 1037;

    /** dbus-daemon IPC broker process */
    public static final int AID_DBUS = 1038;

    /** tlsdate unprivileged user */
    public static final int AID_TLSDATE = 1039;

    /** mediaextractor process user */
    public static final int AID_MEDIA_EX = 1040;

    /** audioserver (Audio policy module e.g.) user */
    public static final int AID_AUDIOSERVER = 1041;

    /** metrics_collector user */
    public static final int AID_METRICS_COLL = 1042;

    /** metricsd user */
    public static final int AID_METRICSD = 1043;

    /** webservd user */
    public static final int AID_WEBSERV = 1044;

    /** debuggerd unprivileged user */
    public static final int AID_DEBUGGERD = 1045;

    /** media_codec process user */
    public static final int AID_MEDIA_CODEC = 1046;

    /** cameraserver process user */
    public static final int AID_CAMERASERVER = 1047;

    /** firewalld process user */
    public static final int AID_FIREWALL = 1048;

    /** trunksd process user */
    public static final int AID_TRUNKS = 1049;

    /** NVRAM daemon */
    public static final int AID_NVRAM = 1050;

    /** DNS Resolution daemon */
    public static final int AID_DNS = 1051;

    /** DNS tethering */
    public static final int AID_DNS_TETHER = 1052;

    /** WebView Zygote process */
    public static final int AID_WEBVIEW_ZYGOTE = 1053;

    /** VehicleNetworkService */
    public static final int AID_VEHICLE_NETWORK = 1054;

    /** audio files on internal media storage */
    public static final int AID_MEDIA_AUDIO = 1055;
    /** video files on internal media storage */
    public static final int AID_MEDIA_VIDEO = 1056;
    /** image files on internal media storage */
    public static final int AID_MEDIA_IMAGE = 1057;

    /** tombstoned user */
    public static final int AID_TOMBSTONED = 1058;

    /** OBB files on internal media storage */
    public static final int AID_MEDIA_OBB = 1059;

    /** SE subsystem */
    public static final int AID_ESE = 1060;

    /** OTA updater subsystem */
    public static final int AID_OTA_UPDATE = 1061;

    /**
     * Indexed by uid minus AID_SYSTEM: 62 entries cover uids 1000 to 1061, e.g. uid 1010 gives
     * index 10, "wifi". The null entries sit at the positions of AID_UNUSED1 and AID_UNUSED2, so
     * those uids resolve to null.
     */
    public static final String ANDROID_IDS_INFO[] = {
            "Android OS", "telephony", "bluetooth", "graphics", "input", "audio", "camera",
            "log", "compass", "mountd", "wifi", "adb", "install", "mediaserver", "dhcp",
            "sdcard_rw" , "vpn", "keystore", "usb", "drm", "mdnsr", "gps" , null,
            "media_rw", "mtp", null, "drmrpc", "nfc", "sdcard_r", "clat", "loop_radio",
            "mediadrm", "package_info", "sdcard_pics", "sdcard_av", "sdcard_all", "logd",
            "shared_relro", "dbus", "tlsdate", "mediaextractor", "audioserver",
            "metrics_collector", "metricsd", "webservd","debuggerd", "mediacodec",
            "cameraserver", "firewalld", "trunksd", "nvram", "dns", "dns_tether",
            "webview_zygote", "vehicle_network", "media_audio", "media_vidio", "media_image",
            "tombstoned", "media_obb", "ese", "ota_update"};

    /**
     * Takes the first package PackageManager reports for the uid, or null if it reports none, then
     * overrides that for root, for system uids covered by ANDROID_IDS_INFO and for uid 2950.
     * Example: uid 1013 gives index 13, "mediaserver", whatever PackageManager returned; uid 1022
     * gives null even if packages exist; uid 1500 is past the table and keeps the PackageManager
     * answer.
     */
    public static String getPackageNameByUid(Context  context , int uid){
        PackageManager pm = context.getPackageManager();
        String[] names = pm.getPackagesForUid(uid);
        String pname =null;
        if (names!=null && names.length>0){
            // Only the first of several packages sharing the uid is used.
            pname = names[0];
        }
        if (uid == AID_ROOT) {
            pname = "Android System";
        } else if (uid < FIRST_APPLICATION_UID) {
            // Both bounds are checked so uids below 1000 or above 1061 never index outside the
            // array.
            if ((uid-AID_SYSTEM >=0 ) && (uid - AID_SYSTEM < ANDROID_IDS_INFO.length)){
                pname = ANDROID_IDS_INFO[uid - AID_SYSTEM];
            }
            // This uid lies past the table, so it gets its own fixed label here.
            if (uid == 2950) {
                pname = "qti diag";
            }
        }
        return pname;
    }
    /**
     * Sort Timer List
     *
     * @param timerList The Timer List want to sort
     */
    public static void sortTimerEntry(ArrayList<TimerEntry> timerList) {
        // Sorts the caller's list in place in descending mTime order; Collections.sort is stable,
        // so entries with equal times keep their relative order.
        Collections.sort(timerList, timerComparator);
    }
    /**
     * Comparator for Timer List
     */
    static final Comparator<TimerEntry> timerComparator = new Comparator<TimerEntry>() {
        // Reversed ordering: a larger mTime sorts first. Comparing instead of subtracting keeps a
        // large long difference from overflowing the int result.
        public int compare(TimerEntry e1, TimerEntry e2) {
            if (e1.mTime < e2.mTime) {
                return 1;
            } else if (e1.mTime > e2.mTime) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * Splits a positive millisecond count into days, hours, minutes, seconds and milliseconds and
     * prints the non-zero units, each followed by a space. Example: 90061001 ms leaves 3661001
     * after one day, 61001 after one hour, 1001 after one minute and 1 after one second, giving
     * "1d 1h 1m 1s 1ms ". Zero or negative input returns an empty string.
     */
    public static String formatDuration(long timeMs) {
        if (timeMs <= 0) {
            return "";
        }
        long days = 0, hours = 0, minutes = 0, seconds = 0, ms = 0;
        long secondInMs = 1000L, minuteInMs = 1000L * 60L;
        long hourInMs = 1000L * 60L * 60L, dayInMs = 1000L * 60L * 60L * 24L;
        // Each step divides by the unit and subtracts the whole units taken, so timeMs carries
        // only the remainder into the next, smaller unit.
        if (timeMs > dayInMs) {
            days = (timeMs / dayInMs);
            timeMs -= days * dayInMs;
        }
        if (timeMs > hourInMs) {
            hours = (timeMs / hourInMs);
            timeMs -= hours * hourInMs;
        }
        if (timeMs > minuteInMs) {
            minutes = (timeMs / minuteInMs);
            timeMs -= minutes * minuteInMs;
        }
        if (timeMs > secondInMs) {
            seconds = (timeMs / secondInMs);
            timeMs -= seconds * secondInMs;
        }
        ms = timeMs;
        if (ms < 0) {
            ms = 0;
        }

        StringBuilder mDurationBuilder = new StringBuilder();

        mDurationBuilder.setLength(0);
        // Units that came out zero are skipped, e.g. 7200500 ms prints "2h 500ms " with no minutes
        // or seconds.
        if (days > 0) {
            mDurationBuilder.append(days + "d ");
        }
        if (hours > 0) {
            mDurationBuilder.append(hours + "h ");
        }
        if (minutes > 0) {
            mDurationBuilder.append(minutes + "m ");
        }
        if (seconds > 0) {
            mDurationBuilder.append(seconds + "s ");
        }
        if (ms > 0) {
            mDurationBuilder.append(ms + "ms ");
        }
        return mDurationBuilder.toString();
    }

    /**
     * Maps a numeric type code to a display label; codes other than 1, 2, 5, 6, 11 and 12 give an
     * empty string.
     */
    public static String getTypeName(int mType) {
        String typeName;
        switch (mType) {
            case 11:
                typeName = "App bg cpu";
                break;
            case 12:
                typeName = "App partial wakelock";
                break;
            case 6:
                typeName = "Kernel wakeup";
                break;
            case 1:
                typeName = "Bad signal";
                break;
            case 2:
                typeName = "High brightness";
                break;
            case 5:
                typeName = "Kernel wakelock";
                break;
            default:
                typeName = "";
                break;
        }
        return typeName;
    }

    /**
     * Returns the application's label as loaded through PackageManager, falling back to pkgName
     * when the package is not installed, has no ApplicationInfo or loads a null label; a missing
     * package is also logged.
     */
    public static CharSequence getLabelByPackageName(Context context, String pkgName) {
        try {
            PackageManager pae = context.getPackageManager();
            PackageInfo p = pae.getPackageInfo(pkgName, 0);
            if (p != null && p.applicationInfo != null) {
                CharSequence info = p.applicationInfo.loadLabel(pae);
                return info != null ? info : pkgName;
            } else {
                return pkgName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getLabelByPackageName",e);
            return pkgName;
        }
    }

    /**
     * Looks the uid up for the user the given Context runs as.
     */
    public static int getUidByPackageName(Context context, String pkgName) {
        return getUidByPackageName(context, pkgName,context.getUserId());
    }

    /**
     * Returns the uid of pkgName for the given user, or -1 when the lookup throws
     * NameNotFoundException.
     */
    public static int getUidByPackageName(Context context, String pkgName, int userId) {
        PackageManager pm = context.getPackageManager();
        int uid = -1;
        try {
            uid = PackageManagerCompat.getPackageUidAsUser(pm, pkgName, userId);
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package: keep -1
        }
        return uid;
    }

    /**
     * True only when the calling process's user id equals the maintenance-mode user id. Both ids
     * are read from UserHandle through reflection, and any exception on the way, such as a missing
     * method, is printed and yields false.
     */
    public static boolean isMaintenanceModeEnable(){
        boolean maintenanceMode = false;
        try {
            Class<?> clazz = Class.forName(USER_HANDLE);
            // myUserId is static, so the object passed to invoke is ignored; the boxed result is
            // unboxed to compare with the maintenance id.
            int uId = (Integer) clazz.getDeclaredMethod("myUserId").invoke(clazz);
            int userId = getMaintenanceModeId();
            if (uId == userId) {
                maintenanceMode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maintenanceMode;
    }

    /**
     * Reads the public static MAINTENANCE_MODE_ID field of UserHandle, whose getInt argument is
     * ignored because the field is static; if the class or field is absent or unreadable the
     * exception is printed and USER_NULL is returned.
     */
    public static int getMaintenanceModeId() {
        int userId = USER_NULL;
        try {
            Class<?> clazz = Class.forName(USER_HANDLE);
            Field field = clazz.getField("MAINTENANCE_MODE_ID");
            userId = field.getInt(clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }

    // Entry of a timer list, sorted by time
    public static final class TimerEntry {

        /**
         * the time want to record
         */

        public long mTime;


        /**
         * the uid related to this timer
         */
        public int mUid;

        /**
         * the name of this timer
         */
        public String mName;

        /**
         * the count of this timer
         */
        public int mCount;

        /**
         * Stores the values as given; totalTime becomes mTime, the key timerComparator sorts on.
         */
        public TimerEntry(int uid, String name, long totalTime, int count) {
            mUid = uid;
            mName = name;
            mTime = totalTime;
            mCount = count;
        }
    }

}
