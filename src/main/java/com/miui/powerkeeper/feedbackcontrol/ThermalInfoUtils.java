/*
 * Static helpers that collect device state for thermal feedback: battery and capacity readings
 * from sysfs, thermal-zone temperatures, network, display, audio and signal state from Android
 * system services, top processes by CPU, and a shell-command runner that writes its output to a
 * file. Most getters catch their exceptions and return a fallback value such as -1, 0, "", -127 or
 * 99 instead of throwing. Temperatures take two steps: getMultiThermalIndex fills the shared
 * static sMultiThermalIndex with sensor name to zone index, then getMultiThermalTemp reads each
 * listed zone through readMultiThermalTemp. Debug logging is switched by DEBUG or sIsTestMode,
 * both fixed when the class loads.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.WindowManager;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.NetUtils;
import com.miui.powerkeeper.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import miui.process.ForegroundInfo;
import miui.process.ProcessManager;

import org.json.JSONObject;

public class ThermalInfoUtils {
    /**
     * Sysfs file read by getLearningCapacity; its value is divided by 1000 there.
     */
    private static final String LEARNGING_CAPACITY_PATH = "/sys/class/power_supply/bms/charge_full";
    private static final String TAG = "ThermalInfoUtils";
    /**
     * Prefix that thermal-zone helpers extend with a zone number, then "/type" or "/temp".
     */
    private static final String THERM_PATH = "sys/class/thermal/thermal_zone";
    public static final int DEFAULT_SHELL_CMD_TIMEOUT = 5;
    /**
     * Number of processes getProcessList asks for.
     */
    private static final int TOP_CPU_COUNT = 5;
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Read once at class load, so changing the property later has no effect until the process
     * restarts; it gates the per-sensor log in readMultiThermalTemp.
     */
    private static boolean sIsTestMode = ThermalInfoUtils.isTestMode();
    /**
     * Shared cache of thermal sensor name to zone index (stored as Integer), filled lazily by
     * getMultiThermalIndex and read by getMultiThermalTemp.
     */
    public static Map<String, Object> sMultiThermalIndex = new ArrayMap();

    private ThermalInfoUtils() {
    }

    public static boolean isUnReleased() {
        return SystemProperties.getBoolean("ro.mi.development", false);
    }

    /**
     * Divides time by 1000 and traffic by 1048576 with integer division before dividing the two,
     * so time 4000 and traffic 10485760 give 10 / 4 = 2, and any traffic below 1048576 gives 0.
     */
    public static int calculateNetSpeed(long time, long traffic) {
        long second = time / 1000;
        long traffic2 = traffic / 1048576;
        // Guards against division by zero when time is under 1000.
        if (second <= 0) {
            return 0;
        }
        return (int) (traffic2 / second);
    }

    public static String createFileName(String fileName) {
        // Joins device product, model and build id with the given name and the current epoch
        // milliseconds, e.g. "product_model_id_log_1700000000000", so repeated calls give distinct
        // names.
        return Build.PRODUCT + "_" + Build.MODEL + "_" + Build.ID + "_" + fileName + "_" + System.currentTimeMillis();
    }

    public static void execShellCommand(String command, String resultFile) {
        // Uses the default timeout of 5 seconds.
        execShellCommand(command, resultFile, 5);
    }

    public static void execShellCommand(String command, String resultFile, int timeout) {
        Process process = null;
        try {
            if (!isEmptyString(command) && !isEmptyString(resultFile)) {
                process = Runtime.getRuntime().exec(command);
                // Waits at most timeout seconds; the result is ignored, so output is copied even
                // if the command is still running.
                process.waitFor(timeout, TimeUnit.SECONDS);
                // Copies only the process's standard output into resultFile.
                FileUtil.copyToFile(process.getInputStream(), new File(resultFile));
            }
        } catch (Exception e) {
            String logTail = "// Exception from " + command + " : " + e.getMessage();
            Log.e("ThermalInfoUtils", logTail);
        } finally {
            if (process != null) {
                // Destroys the process in every case, including after a timeout or a failed copy.
                process.destroy();
            }
        }
    }

    public static boolean isEmptyString(String string) {
        return string == null || string.length() == 0;
    }

    public static String getAppVersionName(String packageName, Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            // Null or empty version names are normalized to "".
            if (!TextUtils.isEmpty(versionName) && versionName.length() > 0) {
                return versionName;
            }
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // versionName is still "" here, because the lookup threw before it was assigned.
            return versionName;
        }
    }

    public static int getBatteryCurrentNow(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService("batterymanager");
        // Property 2 is BatteryManager's current-now value in microamperes; dividing by 1000 gives
        // milliamperes, e.g. -1500000 becomes -1500.
        int currentNow = batteryManager.getIntProperty(2) / 1000;
        return currentNow;
    }

    /**
     * Returns the battery charge counter as an integer, or -1 when the file is missing or its
     * content cannot be read or parsed.
     */
    public static int getCurrentCapacity() {
        int a = -1;
        BufferedReader b = null;
        try {
            File f = new File("/sys/class/power_supply/battery/charge_counter");
            if (!f.exists()) {
                return -1;
            }
            StringBuilder sb = new StringBuilder();
            b = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            while (true) {
                String line = b.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            // All lines are concatenated before parsing, so the file must hold a single number.
            a = Integer.parseInt(sb.toString());
            if (DEBUG) {
                Log.d("ThermalInfoUtils", "capacity is " + a);
            }
        } catch (Exception e) {
            Log.e("ThermalInfoUtils", "getCurrentCapacity Exception" + e);
        } finally {
            if (b != null) {
                try {
                    b.close();
                } catch (Exception e3) {
                    Log.e("ThermalInfoUtils", "getCurrentCapacity IOException" + e3);
                }
            }
        }
        return a;
    }

    /**
     * Builds one map per cached sensor with keys "ntc" (sensor name) and "temp" (degrees from
     * readMultiThermalTemp).
     */
    public static List<Map<String, Object>> getMultiThermalTemp() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Fills the cache on first use; if no zone matches, the cache stays empty and the scan is
        // repeated on every call.
        if (sMultiThermalIndex.isEmpty()) {
            getMultiThermalIndex();
        }
        for (Map.Entry<String, Object> mapEntity : sMultiThermalIndex.entrySet()) {
            Map<String, Object> sMultiThermalMap = new ArrayMap<>();
            int index = Integer.parseInt(mapEntity.getValue().toString());
            sMultiThermalMap.put("ntc", mapEntity.getKey());
            sMultiThermalMap.put("temp", Integer.valueOf(readMultiThermalTemp(index)));
            result.add(sMultiThermalMap);
        }
        return result;
    }

    /**
     * Returns the ConnectivityManager type of the active network (1 for Wi-Fi, 0 for mobile in
     * these helpers), or -1 when there is none or the lookup throws.
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                return netInfo.getType();
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // 3: Wi-Fi 6, 2: other Wi-Fi, 1: NR mobile, 0: LTE mobile, -1: anything else
    public static int getNetType(Context context) {
        if (getNetworkType(context) == 1) {
            return NetUtils.isWifi6(context) ? 3 : 2;
        }
        if (getNetworkType(context) == 0) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // Requires the mobile network to be connected as well as active before asking
                // TelephonyManager for the radio type.
                if (netInfo != null && netInfo.getType() == 0 && netInfo.isConnected()) {
                    int netType = ((TelephonyManager) context.getSystemService("phone")).getNetworkType();
                    if (netType == 20) {
                        return 1;
                    }
                    if (netType == 13) {
                        return 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Reads the last sticky battery broadcast without registering a real receiver; returns its
     * "plugged" extra, 0 when no broadcast is available and -1 on an exception.
     */
    public static int getPlugType(Context context) {
        try {
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            if (batteryStatus == null) {
                if (DEBUG) {
                    Log.d("ThermalInfoUtils", "getBatteryPluggedType null");
                    return 0;
                }
                return 0;
            }
            int chargePlug = batteryStatus.getIntExtra("plugged", 0);
            return chargePlug;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds JSON with "total", a list of {process, cpu} maps, and "detail", one text line per
     * process; entries whose mPercent is -1 are left out of both lists.
     */
    public static JSONObject getProcessList() {
        JSONObject mProcesslist = new JSONObject();
        try {
            List<Map<String, Object>> mProcesstop = new ArrayList<>();
            List<String> mProcessDetail = new ArrayList<>();
            List<ThermalManager.ProcessInfo> topProcess = getTopProcessInfoByCpuRate(TOP_CPU_COUNT);
            for (ThermalManager.ProcessInfo pInfo : topProcess) {
                if (pInfo.mPercent != -1) {
                    Map<String, Object> sProcesstop = new ArrayMap<>();
                    sProcesstop.put("process", pInfo.mPName);
                    sProcesstop.put("cpu", Integer.valueOf(pInfo.mPercent));
                    mProcesstop.add(sProcesstop);
                    mProcessDetail.add(pInfo.lineToString());
                }
            }
            mProcesslist.put("total", mProcesstop);
            mProcesslist.put("detail", mProcessDetail);
        } catch (Exception e) {
            // If an exception occurs, the returned object may lack one or both keys.
            e.printStackTrace();
        }
        return mProcesslist;
    }

    public static int getRefreshRate(Context context) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            // The float rate is truncated, so 59.94 Hz is reported as 59.
            int refreshRate = (int) windowManager.getDefaultDisplay().getRefreshRate();
            return refreshRate;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getResolution(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService("window");
            Point realSize = new Point();
            wm.getDefaultDisplay().getRealSize(realSize);
            // Height comes before width, e.g. a 1080x2400 panel gives "2400×1080".
            return realSize.y + "×" + realSize.x;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getScreenBrightness(Context context) {
        try {
            int brightness = Settings.System.getInt(context.getContentResolver(), "screen_brightness");
            return brightness;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Index of the first missing thermal zone directory, or 0 if all of the first 100 exist
    private static int getThermalZoneNums() {
        int count = 0;
        for (int i = 0; i < 100; i++) {
            File file = new File(THERM_PATH + i);
            if (!file.exists() && !file.isDirectory()) {
                count = i;
                break;
            }
        }
        return count;
    }

    /**
     * Returns an array of exactly count slots; slots past the number of valid processes stay null.
     */
    public static ThermalManager.ProcessInfo[] getTopProcess(int count) {
        ThermalManager.ProcessInfo[] info = new ThermalManager.ProcessInfo[count];
        try {
            List<ThermalManager.ProcessInfo> topPinfo = getTopProcessInfoByCpuRate(count);
            for (int index = 0; index < topPinfo.size(); index++) {
                info[index] = topPinfo.get(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Keeps the first topNumber lines that ThermalManager.ProcessInfo accepts, in the order Utils
     * returns them, without sorting here.
     */
    public static List<ThermalManager.ProcessInfo> getTopProcessInfoByCpuRate(int topNumber) {
        List<String> allProcessInfo = Utils.getAllProcessInfoFromCpuInfo();
        List<ThermalManager.ProcessInfo> pInfo = new ArrayList<>();
        pInfo.clear();
        for (String info : allProcessInfo) {
            if (info != null && ThermalManager.ProcessInfo.isValidProInfoLine(info)) {
                pInfo.add(new ThermalManager.ProcessInfo(info));
            }
        }
        if (pInfo.size() <= topNumber) {
            return pInfo;
        }
        // subList is a view backed by pInfo, not a separate copy.
        return pInfo.subList(0, topNumber);
    }

    /**
     * AudioManager's ringer mode (0 silent, 1 vibrate, 2 normal), -1 when it cannot be read.
     */
    public static int getRingMode(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService("audio");
            return am.getRingerMode();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int getVolumeForApp(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService("audio");
            // Stream 3 is AudioManager's music stream.
            int streamVolume = am.getStreamVolume(3);
            return streamVolume;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the connected Wi-Fi RSSI in dBm, or -127 if the lookup throws.
     */
    public static int getWifiSignal(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int rssi = wifiInfo.getRssi();
            return rssi;
        } catch (Exception e) {
            e.printStackTrace();
            return -127;
        }
    }

    /**
     * Returns the GSM signal strength from TelephonyManager, or 99 if the lookup throws.
     */
    public static int getModemSignal(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            SignalStrength signalStrength = tm.getSignalStrength();
            int modemSignal = signalStrength.getGsmSignalStrength();
            return modemSignal;
        } catch (Exception e) {
            e.printStackTrace();
            return 99;
        }
    }

    /**
     * Reads a zone's temp file, divides it by 1000 with integer division (42500 becomes 42), and
     * returns 0 for a negative index, a missing file or a read error.
     */
    private static int readMultiThermalTemp(int index) {
        if (index < 0) {
            return 0;
        }
        BufferedReader b = null;
        int temp = 0;
        try {
            String path = THERM_PATH + index + "/temp";
            File f = new File(path);
            if (f.exists()) {
                StringBuilder sb = new StringBuilder();
                b = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                while (true) {
                    String line = b.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                temp = Integer.parseInt(sb.toString());
                if (sIsTestMode) {
                    Log.d("ThermalInfoUtils", "thermal sensor" + index + " temp is " + temp);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("ThermalInfoUtils", "readMultiThermalTemp FileNotFoundException" + e);
        } catch (IOException e2) {
            Log.e("ThermalInfoUtils", "readMultiThermalTemp IOException" + e2);
        } finally {
            if (b != null) {
                try {
                    b.close();
                } catch (IOException e3) {
                    Log.e("ThermalInfoUtils", "readMultiThermalTemp IOException" + e3);
                }
            }
        }
        return temp / 1000;
    }

    /**
     * Scans zones from 0, reads the first line of each type file, and caches the zone index for
     * each name found in the fixed list below.
     */
    private static void getMultiThermalIndex() {
        // Skips the scan when the cache is already filled, so it runs only until at least one
        // sensor matches.
        if (!sMultiThermalIndex.isEmpty()) {
            return;
        }
        String[] getThermalNames = {"cam_therm0", "cam_therm1", "pa_therm0", "pa_therm1", "laser_therm0", "conn_therm", "slave_therm", "modem1_pa0", "modem1_pa1", "modem1_xo", "modem1_quiet", "modem1_wifi", "wireless_therm", "flash_therm", "charger_therm0", "charger_therm1", "wifi_therm", "battery", "cpu_therm", "xo_therm", "quiet_therm", "backlight_therm"};
        BufferedReader b = null;
        try {
            for (int i = 0; i < getThermalZoneNums(); i++) {
                String path = THERM_PATH + i + "/type";
                File f = new File(path);
                // Stops at the first zone without a type file, keeping whatever was cached so far.
                if (!f.exists()) {
                    return;
                }
                b = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                String result = b.readLine();
                if (ArrayUtils.contains(getThermalNames, result)) {
                    sMultiThermalIndex.put(result, Integer.valueOf(i));
                }
                // Closes each reader inside the loop; the finally block closes only the last one
                // again.
                b.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("ThermalInfoUtils", "getMultiThermalIndex FileNotFoundException" + e);
        } catch (IOException e2) {
            Log.e("ThermalInfoUtils", "getMultiThermalIndex IOException" + e2);
        } finally {
            if (b != null) {
                try {
                    b.close();
                } catch (IOException e4) {
                    Log.e("ThermalInfoUtils", "getMultiThermalIndex IOException" + e4);
                }
            }
        }
    }

    public static boolean isTestMode() {
        boolean ret = false;
        try {
            ret = SystemProperties.getBoolean("persist.sys.thermalinfo.test", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean isTorchState(Context context) {
        // Any non-zero value of the global "torch_state" setting counts as on; a missing setting
        // counts as off.
        int torchState = Settings.Global.getInt(context.getContentResolver(), "torch_state", 0);
        return torchState != 0;
    }

    /**
     * Returns the foreground package name from ProcessManager, or "" when the info is null or the
     * call throws.
     */
    public static String getForegroundPkgs() {
        String foregroundPkg = "";
        try {
            ForegroundInfo foregroundInfo = ProcessManager.getForegroundInfo();
            if (foregroundInfo != null) {
                foregroundPkg = foregroundInfo.mForegroundPackageName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return foregroundPkg;
    }

    public static String getImei(Context context) {
        String sImei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            sImei = tm.getImei();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sImei;
    }

    /**
     * Returns 0.0 when the file is missing, otherwise the last line's value divided by 1000
     * (4500000 becomes 4500.0); an empty file or an IOException leaves it null.
     */
    public static Double getLearningCapacity() {
        File f = new File(LEARNGING_CAPACITY_PATH);
        if (!f.exists()) {
            Log.d("ThermalInfoUtils", "no file /sys/class/power_supply/bms/charge_full");
            return Double.valueOf(0.0d);
        }
        BufferedReader b = null;
        Double learningCapacity = null;
        try {
            b = new BufferedReader(new FileReader(f));
            while (true) {
                String line = b.readLine();
                if (line == null) {
                    break;
                }
                if (DEBUG) {
                    Log.d("ThermalInfoUtils", "Read learning capacity = " + line);
                }
                learningCapacity = Double.valueOf(Double.valueOf(line).doubleValue() / 1000.0d);
            }
            b.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (b != null) {
                try {
                    b.close();
                } catch (IOException e4) {
                    Log.e("ThermalInfoUtils", "IOException" + e4);
                }
            }
        }
        return learningCapacity;
    }

    /**
     * Reads the hardware version system property, "" when unset or on failure.
     */
    public static String getHardwareId() {
        String hardwareId = "";
        try {
            String str = "ro.boot.hwversion";
            hardwareId = SystemProperties.get(str, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hardwareId;
    }
}
