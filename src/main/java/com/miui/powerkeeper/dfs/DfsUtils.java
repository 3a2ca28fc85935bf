/*
 * Static helpers and constants shared by the power code of this package. They cover scene ids and
 * the rule for which scene may run, debug switches read from system properties and uid-to-package
 * lookup. Batterystats values are read by reflection. Priorities and event ids are mapped to
 * labels, log types are kept as a bitmask, and a timer record comes with comparators that sort in
 * descending order. The only mutable state is debugEventId and debugWakeup, which
 * DfsPowerManager.dump sets, and the non-final version fields.
 */
package com.miui.powerkeeper.dfs;

import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.app.IBatteryStats;
import android.os.Process;
import android.os.SystemProperties;

import com.miui.powerkeeper.PowerKeeperApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

public class DfsUtils {
    public static final long SECOND_TO_MICROS = 1000000;
    public static final long HOUR_TO_MILLIS = 3600000;

    public static final int SCENE_DEFAULT = 0;
    public static final int SCENE_DEFAULT_SB = 1;
    public static final int SCENE_NIGHT_SB = 2;

    /**
     * Both switches are read once when the class loads, so a changed property takes effect only
     * after the process restarts.
     */
    public static final boolean DEBUG = SystemProperties.getBoolean("persist.debug.power.dfs", false);
    public static final boolean DEBUG_INTERNAL = SystemProperties.getBoolean("persist.debug.power.dfs_i", false);

    public static final String TAG = "DFS-DfsUtils";

    /**
     * Not final, so the VERSION >= VERSION_NEXT check in DfsPowerManager is made at run time. With
     * 5.1 and 6.0 it is false.
     */
    public static float VERSION = 5.1f;
    public static float VERSION_NEXT = 6.0f;
    public static int WHICH = 2;


    /**
     * Uids below SYSTEM_UID give their decimal string, so 0 gives "0", and SYSTEM_UID itself gives
     * "Android". Other uids give the first package that PackageManager lists, so a shared uid is
     * named by that one package only. A uid with no package falls back to its decimal string.
     */
    public static String getPackageForUid(int uid) {
        String uidString = Integer.toString(uid);
        if (uid < Process.SYSTEM_UID) {
            return uidString;
        }
        if (uid == Process.SYSTEM_UID) {
            return "Android";
        }
        PackageManager packageManager =
                PowerKeeperApplication.getInstance().getPackageManager();
        String[] packages = packageManager.getPackagesForUid(uid);
        if (packages != null && packages.length > 0) {
            return packages[0];
        }
        return uidString;
    }

    /**
     * Looks up the service by name on each call. The result can be null when the service is
     * absent, and callBatteryStats returns null in that case.
     */
    public static IBatteryStats getBatteryStats() {
        return IBatteryStats.Stub.asInterface(ServiceManager.getService("batterystats"));
    }

    /**
     * Reads a batterystats value by method name and argument count: the device's IBatteryStats has
     * these (getMobileRadioActiveTime, getKernelWakelockStats, ...), Android 15's has not. Gives
     * null when the method is missing; a RemoteException of the call is passed on.
     */
    public static Object callBatteryStats(IBatteryStats stats, String name, Object... args)
            throws RemoteException {
        if (stats == null) {
            return null;
        }
        // Whichever matching public method getMethods lists first is invoked, so overloads with
        // the same parameter count are not told apart. Argument types are checked only by invoke,
        // where a mismatch raises IllegalArgumentException and gives null.
        for (Method method : stats.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(stats, args);
                } catch (InvocationTargetException e) {
                    // Only a RemoteException thrown by the target is unwrapped and rethrown, so
                    // callers still see binder failures. Any other exception from the call is
                    // logged and gives null.
                    if (e.getCause() instanceof RemoteException) {
                        throw (RemoteException) e.getCause();
                    }
                    Log.w(TAG, name + " failed: " + e.getCause());
                    return null;
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    Log.w(TAG, name + " failed: " + e);
                    return null;
                }
            }
        }
        return null;
    }

    public static long statLong(IBatteryStats stats, String name, Object... args)
            throws RemoteException {
        // Any Number is converted to long. A missing method, a failed call or a non-numeric result
        // all give 0, the same as a zero reading.
        Object value = callBatteryStats(stats, name, args);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public static byte[] statBytes(IBatteryStats stats, String name) throws RemoteException {
        // No arguments are passed, so only methods without parameters match. Any result that is
        // not a byte array becomes null.
        Object value = callBatteryStats(stats, name);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    /**
     * Only SCENE_NIGHT_SB returns true and SCENE_DEFAULT and SCENE_DEFAULT_SB are rejected, so
     * DfsPowerManager schedules standby work only during the night span.
     */
    public static boolean isSceneEnabled(int scene) {
        return scene == SCENE_NIGHT_SB;
    }


    /**
     * Index i holds the letter for bit i of a log-flag mask; for example, LOG_TYPE_WIFI_FLAG 2
     * maps to "c". The array must keep exactly TOTAL_LOG_TYPES entries, in the order of the flags
     * below.
     */
    public static final String[] LOG_TYPE_STRINGS = new String[]{
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v"
    };

    /**
     * Must equal LOG_TYPE_STRINGS.length, or logFlagsToString returns an empty string.
     */
    public static final int TOTAL_LOG_TYPES = 22;

    public static final int LOG_TYPE_BATTERY_FLAG = 0;
    public static final int LOG_TYPE_POWER_FLAG = 1;
    public static final int LOG_TYPE_WIFI_FLAG = 2;
    public static final int LOG_TYPE_BT_FLAG = 3;
    public static final int LOG_TYPE_SENSOR_FLAG = 4;
    public static final int LOG_TYPE_MODEM_FLAG = 5;
    public static final int LOG_TYPE_NETWORK_FLAG = 6;
    public static final int LOG_TYPE_KERNEL_FLAG = 7;
    public static final int LOG_TYPE_VPN_FLAG = 8;
    public static final int LOG_TYPE_TETHER_FLAG = 9;
    public static final int LOG_TYPE_TP_FLAG = 10;
    public static final int LOG_TYPE_CAMERA_FLAG = 11;
    public static final int LOG_TYPE_MAIN_LOG_FLAG = 12;
    public static final int LOG_TYPE_RADIO_LOG_FLAG = 13;
    public static final int LOG_TYPE_EVENT_LOG_FLAG = 14;
    public static final int LOG_TYPE_SUB_SYSTEM_FLAG = 15;
    public static final int LOG_TYPE_DEVICE_IDLE_FLAG = 16;
    public static final int LOG_TYPE_CPU_FLAG = 17;
    public static final int LOG_TYPE_SETTINGS_FLAG = 18;
    public static final int LOG_TYPE_NFC_FLAG = 19;
    public static final int LOG_TYPE_ALARM_FLAG = 20;
    public static final int LOG_TYPE_JOB_FLAG = 21;

    public static final int EVENT_ID_OTHER = 903111501;

    /**
     * Priorities 0 to 7 map in order to alarm, partial wakelock, kernel wakelock, phone signal,
     * wifi signal, log, AOD and doze. Any other value, negatives included, gives EVENT_ID_OTHER.
     */
    public static int priorityToEventId(int priority) {
        int eventId;
        switch (priority) {
            case 2:
                eventId = EVENT_ID_KERNEL_WAKELOCK;
                break;
            case 1:
                eventId = EVENT_ID_PARTIAL_WAKELOCK;
                break;
            case 0:
                eventId = EVENT_ID_WAKEUP_ALARM;
                break;
            case 3:
                eventId = EVENT_ID_PHONE_SIGNAL_POOR;
                break;
            case 4:
                eventId = EVENT_ID_WIFI_SIGNAL_POOR;
                break;
            case 5:
                eventId = EVENT_ID_LOG;
                break;
            case 6:
                eventId = EVENT_ID_AOD;
                break;
            case 7:
                eventId = EVENT_ID_DOZE;
                break;
            default:
                eventId = EVENT_ID_OTHER;
                break;
        }
        return eventId;
    }

    /**
     * Labels the ids from priorityToEventId and the wakeup source ids. EVENT_ID_WAKEUP_POWER, the
     * app-usage and subclass ids, and unknown ids all give "other".
     */
    public static String eventIdToString(int eventId) {
        String desc;

        switch (eventId) {
            case DfsUtils.EVENT_ID_AOD:
                desc = "AOD";
                break;
            case DfsUtils.EVENT_ID_LOG:
                desc = "Log";
                break;
            case DfsUtils.EVENT_ID_WAKEUP_ALARM:
                desc = "alarm";
                break;
            case DfsUtils.EVENT_ID_WAKEUP_BT:
                desc = "BT";
                break;
            case DfsUtils.EVENT_ID_WAKEUP_CAMERA:
                desc = "Camera";
                break;
            case DfsUtils.EVENT_ID_WAKEUP_MODEM:
                desc = "Modem";
                break;
            case DfsUtils.EVENT_ID_WAKEUP_SENSOR:
                desc = "Sensor";
                break;
            case DfsUtils.EVENT_ID_WAKEUP_TP:
                desc = "TP";
                break;
            case DfsUtils.EVENT_ID_WAKEUP_WIFI:
                desc = "Wi-Fi";
                break;
            case DfsUtils.EVENT_ID_PARTIAL_WAKELOCK:
                desc = "partial wakelock";
                break;
            case DfsUtils.EVENT_ID_KERNEL_WAKELOCK:
                desc = "kernel wakelock";
                break;
            case DfsUtils.EVENT_ID_DOZE:
                desc = "doze";
                break;
            case DfsUtils.EVENT_ID_PHONE_SIGNAL_POOR:
                desc = "phone signal poor";
                break;
            case DfsUtils.EVENT_ID_WIFI_SIGNAL_POOR:
                desc = "wifi signal poor";
                break;
            default:
                desc = "other";
                break;
        }
        return desc;
    }

    /**
     * Sets bit which in value; for example, addLogBit(2, 1) returns 5. Positions above 31 do not
     * fit an int and are ignored, and 31 sets the sign bit. A negative which is shifted by its low
     * five bits, as Java does for int shifts, so -1 sets bit 31.
     */
    public static int addLogBit(int which, int value) {
        if (which <= 31) {
            value |= (1 << which);
        }
        return value;
    }

    /**
     * Appends the letter of each set bit from bit 0 upward; for example, 5 (bits 0 and 2) gives
     * "ac". Bits 22 to 31 have no letter and are skipped.
     */
    public static String logFlagsToString(int logFlags) {
        StringBuilder string = new StringBuilder();
        if (LOG_TYPE_STRINGS.length != DfsUtils.TOTAL_LOG_TYPES) {
            return "";
        }
        for (int i = 0; i < TOTAL_LOG_TYPES; i++) {
            if ((logFlags >> i & 0x1) != 0) {
                string.append(LOG_TYPE_STRINGS[i]);
            }
        }
        return string.toString();
    }

    /**
     * These are declared after their use in the switches above. As compile-time constants they can
     * serve as case labels from anywhere in the class.
     */
    public static final int EVENT_ID_KERNEL_WAKELOCK = 903111402;
    public static final int EVENT_ID_PARTIAL_WAKELOCK = 903111401;
    public static final int EVENT_ID_LOG = 903111201;
    public static final int EVENT_ID_AOD = 903111101;
    public static final int EVENT_ID_DOZE = 903111412;
    public static final int EVENT_ID_PHONE_SIGNAL_POOR = 903111413;
    public static final int EVENT_ID_WIFI_SIGNAL_POOR = 903111414;
    public static final int EVENT_ID_APP_USAGE = 903112000;
    public static final int EVENT_ID_SUBCLASS_APP_USAGE = 903112001;
    public static final int EVENT_ID_SUBCLASS = 903111601;

    public static final int EVENT_ID_WAKEUP_ALARM = 903111311;
    public static final int EVENT_ID_WAKEUP_POWER = 903111399;
    public static final int EVENT_ID_WAKEUP_BT = 903111321;
    public static final int EVENT_ID_WAKEUP_TP = 903111322;
    public static final int EVENT_ID_WAKEUP_CAMERA = 903111323;
    public static final int EVENT_ID_WAKEUP_WIFI = 903111325;
    public static final int EVENT_ID_WAKEUP_MODEM = 903111328;
    public static final int EVENT_ID_WAKEUP_SENSOR = 903111330;

    /**
     * Set through DfsPowerManager.dump. -event sets an id and clears debugWakeup, -wakeup sets
     * EVENT_ID_WAKEUP_ALARM with a name, and -reset returns both to 0 and null. They are plain
     * statics, not volatile.
     */
    public static int debugEventId = 0;
    public static String debugWakeup = null;

    /**
     * Sorts by count from highest to lowest, because rhs is compared with lhs; counts 3 and 7
     * order as 7, 3.
     */
    public static final Comparator<TimerEntry> countComparator =
            (lhs, rhs) -> Long.compare(rhs.count, lhs.count);

    /**
     * Same descending order by timeUs, so the longest timer comes first.
     */
    public static final Comparator<TimerEntry> timerComparator  =
            (lhs, rhs) -> Long.compare(rhs.timeUs, lhs.timeUs);

    /**
     * Record of a named timer with its time in microseconds, a count and an id. The no-argument
     * form gives an empty name and id -1, while the three-argument form gives id 0.
     */
    public static final class TimerEntry {
        String name;
        long timeUs;
        int count;
        int id;

        TimerEntry() {
            this.name = "";
            this.timeUs = 0;
            this.count = 0;
            this.id = -1;
        }

        TimerEntry(String name, long timeUs, int count) {
            this(name, timeUs, count, 0);
        }

        TimerEntry(String name, long timeUs, int count, int id) {
            this.name = name;
            this.timeUs = timeUs;
            this.count = count;
            this.id = id;
        }
    }
}
