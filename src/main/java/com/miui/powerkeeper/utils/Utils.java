/*
 * Static helpers with no shared state except the public APP_CONTEXT field; the class is abstract
 * and never instantiated here. File readers feed the JSON helpers: getJSONString supplies the text
 * that profile version checks and the remote-config merge parse, and readSystemFile backs
 * parseCpuFrequencies. Battery, user, region and setting queries each go straight to a platform
 * service or settings store on every call. The dumpsys cpuinfo reader feeds the top-N process
 * parser. Most failures become a default value (null, "", -1 or false) plus a log line rather than
 * an exception, so callers must check for those values.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.internal.app.IBatteryStats;
import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Utils {
    /**
     * The application context, set when the app starts (PowerKeeperApplication).
     */
    public static Context APP_CONTEXT;

    private static final String TAG = "Utils";

    public static final String AVAILABLE_CPU_FREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";

    public static final String SERVICE_NAME_POWER = "miui.whetstone.power";

    /**
     * Copies the tail of strs from index start. For example, {"a","b","c"} with start 1 gives
     * {"b","c"}. A start equal to the length gives null, not an empty array.
     */
    public static String[] parseArray(String[] strs, int start) {
        if (start >= strs.length || start < 0) {
            return null;
        } else {
            String[] result = new String[strs.length - start];
            for (int i = start; i < strs.length; i++) {
                result[i - start] = strs[i];
            }
            return result;
        }
    }

    /**
     * Each element, including the last, is followed by one space, so {"a","b"} gives "a b ". A
     * null element appears as "null".
     */
    public static String toString(String[] strs) {
        if (strs == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String str : strs) {
            sb.append(str).append(" ");
        }
        return sb.toString();
    }

    /**
     * Debug output only reaches the log on debuggable builds; the other levels below always log.
     */
    public static void logd(String tag, String log) {
        if (Build.IS_DEBUGGABLE) {
            Log.d(tag, log);
        }
    }

    public static void logi(String tag, String log) {
        Log.i(tag, log);
    }

    public static void logw(String tag, String log) {
        Log.w(tag, log);
    }

    public static void loge(String tag, String log) {
        Log.e(tag, log);
    }

    /**
     * Hashes the string's bytes in the platform default charset and renders the 16-byte digest as
     * 32 lowercase hex characters. On any failure it logs and returns "".
     */
    public static final String MD5(String str) {
        char hexdigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
                'b', 'c', 'd', 'e', 'f' };
        try {
            byte[] btInput = str.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            int j = md.length;
            char str1[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int before the shift, so the & 0xf mask is what
                // keeps only the high nibble. For example, byte 0xAB gives index 0xA, which is
                // 'a', and then 'b' on the next line.
                str1[k++] = hexdigits[byte0 >>> 4 & 0xf];
                str1[k++] = hexdigits[byte0 & 0xf];
            }
            return new String(str1);
        } catch (Exception e) {
            Log.e(TAG, "Generate md5 value failed." + e.getMessage());
            return "";
        }
    }

    /**
     * Concatenates all lines with their line breaks dropped, so a two-line file "a\nb" yields
     * "ab". A missing or unreadable file yields "" after logging, which parseCpuFrequencies relies
     * on.
     */
    public static String readSystemFile(String fileName) {
        String result = "";
        BufferedReader bufferReader = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(fileName);
            bufferReader = new BufferedReader(fileReader);
            String tmp = "";
            while ((tmp = bufferReader.readLine()) != null) {
                result += tmp;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "readSystemFile", e);
            result = "";
        } catch (IOException e) {
            Log.e(TAG, "readSystemFile", e);
            result = "";
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "readSystemFile", e);
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public static boolean isFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }


    /**
     * True only when the file is at most 1 MiB, non-empty, and parses as a JSON object. A
     * top-level array, an empty file, a missing file or any read error gives false.
     */
    public static boolean isValidJsonFile(String path) {
        File file = new File(path);
        FileInputStream in = null;
        boolean isValidJson = false;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read() call; that count
            // decides what gets parsed.
            int len = in.available();
            int MAX_LENGTH = 1024 * 1024;
            if (len <= MAX_LENGTH) {
                byte[] buffer = new byte[len];
                int size = in.read(buffer);
                if (size > 0) {
                    String profileString = EncodingUtils.getString(buffer, "UTF-8");
                    if (profileString != null) {
                        try {
                            new JSONObject(profileString);
                            isValidJson = true;
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return isValidJson;
    }

    public static boolean isSystemServiceExists(String serviceName) {
        if (serviceName != null && ServiceManager.getService(serviceName) != null) {
            logd(TAG, "isSystemServiceExists return true");
            return true;
        } else {
            logd(TAG, "isSystemServiceExists return false");
            return false;
        }
    }

    /**
     * True only when the persistent property is exactly 1; an unset property counts as 0.
     */
    public static boolean isPowerKeeperPropertyEnabled() {
        return (1 == SystemProperties.getInt("persist.sys.powerkeeper", 0));
    }

    /**
     * Same 1 MiB cap and single read as isValidJsonFile, but it returns the UTF-8 text unparsed.
     * The result is null for a missing, empty or oversized file or on any read error.
     */
    public static String getJSONString(String path) {
        File file = new File(path);
        byte[] buffer = null;
        FileInputStream in = null;
        String data = null;
        try {
            in = new FileInputStream(file);
            int len = in.available();
            int MAX_LENGTH = 1024 * 1024;
            if (len <= MAX_LENGTH) {
                buffer = new byte[len];
                int size = in.read(buffer);
                if (size > 0) {
                    data = EncodingUtils.getString(buffer, "UTF-8");
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return data;
    }

    /**
     * Reads header.version from the profile. "0.1" maps to 0, an integer string such as "3" gives
     * 3, and anything else ("1.2", a missing header or a null profile) gives -1.
     */
    public static int getProfileVersion(JSONObject profile) {
        int version = -1;
        try {
            if (profile != null) {
                // version "0.1" is treated as 0
                String ver = profile.getJSONObject("header").getString("version");
                if (ver.equals("0.1")) {
                    return 0;
                }
                try {
                    version = Integer.parseInt(ver);
                } catch (NumberFormatException e) {
                }
            }
        } catch (JSONException e) {
        }
        return version;
    }

    /**
     * Returns -1 when the file can't be read (getJSONString gives null) or its text isn't a JSON
     * object.
     */
    public static int getProfileVersion(String path) {
        int version = -1;
        String json = getJSONString(path);
        if (json != null) {
            try {
                version = getProfileVersion(new JSONObject(json));
            } catch (JSONException e) {
            }
        }
        return version;
    }

    /**
     * Splits the sysfs list on single spaces. When the file can't be read, readSystemFile gives ""
     * and this returns null rather than an empty array.
     */
    public static String[] parseCpuFrequencies() {
        String availableCpuFreqs = Utils.readSystemFile(Utils.AVAILABLE_CPU_FREQ_PATH);
        String[] frequencies = null;

        if (!availableCpuFreqs.isEmpty()) {
            frequencies = availableCpuFreqs.split(" ");
        }

        return frequencies;
    }

    /**
     * remoteResult must hold a "data" field whose value is re-parsed as a JSON object. Its
     * top-level keys replace those in the local file's object, and the merged result is written
     * back with 2-space indentation.
     */
    public static boolean mergeRemoteResultToFile(Context context, String path, String remoteResult) {
        boolean success = false;
        try {
            JSONObject jsonObj = new JSONObject(remoteResult);
            String dataStr = jsonObj.getString("data");
            JSONObject remoteData = new JSONObject(dataStr);
            String localDataStr = getJSONString(path);
            // When the local file can't be read, getJSONString gives null and parsing it throws.
            // The catch blocks then log it and nothing is written, so the merge needs an existing
            // readable file.
            JSONObject localData = new JSONObject(localDataStr);
            // remote values override local ones
            Iterator<String> it = remoteData.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = remoteData.get(key);
                // The merge is shallow: a nested object in the remote data replaces the local one
                // whole, and local keys absent remotely are kept.
                localData.put(key, value);
            }
            // write merged result to file
            success = FileUtil.writeToFile(path, localData.toString(2));
        } catch (JSONException e) {
            Log.e(TAG, "mergeRemoteResultToFile", e);
        } catch (Exception e) {
            Log.e(TAG, "mergeRemoteResultToFile", e);
        }
        return success;
    }

    /**
     * Unlike mergeRemoteResultToFile, this overwrites the file with only the remote "data" object,
     * ignoring any local content. It returns false when parsing or writing fails.
     */
    public static boolean parseRemoteResultToFile(Context context, String path,
            String remoteResult) {
        boolean success = false;
        try {
            JSONObject jsonObj = new JSONObject(remoteResult);
            String dataStr = jsonObj.getString("data");
            JSONObject jsonObject = new JSONObject(dataStr);
            String result = jsonObject.toString(2);
            // write data to file
            if (FileUtil.writeToFile(path, result)) {
                success = true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseRemoteResultToFile", e);
        } catch (Exception e) {
            Log.e(TAG, "parseRemoteResultToFile", e);
        }
        return success;
    }

    /**
     * Looks up the package manager's installPackage(Uri, observer, int, String) by reflection and
     * calls it with no observer and the INSTALL_REPLACE_EXISTING flag read from the same class.
     * Any reflection or install failure is only logged.
     */
    public static void installApkSilently(Context context, String apkPath) {
        try {
            Method method = context.getPackageManager().getClass().getMethod("installPackage",
                    Uri.class, Class.forName("android.content.pm.IPackageInstallObserver"),
                    int.class, String.class);
            method.invoke(context.getPackageManager(), Uri.fromFile(new File(apkPath)), null,
                    context.getPackageManager().getClass().getField("INSTALL_REPLACE_EXISTING")
                            .get(null), null);
            Log.d(TAG, "start install apk " + apkPath);
        } catch (Exception e) {
            Log.d(TAG, "installApkSilently.", e);
        }
    }

    /**
     * Both the cloud switch (default on) and a per-type flag must allow upload. The flag is the
     * character at index type of the parameter string, which must be '1'. A type outside the
     * string's range throws StringIndexOutOfBoundsException.
     */
    public static boolean canUploadAnalytics(Context context, int type) {
        return CloudFunctionConfig.getFunctionEnabled(context, "analytics_upload", true) &&
                CloudFunctionConfig.getFunctionParameters(context, "analytics_upload", "1110110000000000").charAt(type) == '1';
    }

    /**
     * Returns a raw List of String lines. When the command can't be started the list is empty; a
     * read error returns whatever lines were collected before it.
     */
    public static List getAllProcessInfoFromCpuInfo() {
        List<String> cpuinfoList = new ArrayList<String>();
        Process cpuInfo = null;

        try {
            cpuInfo = Runtime.getRuntime().exec("dumpsys cpuinfo");
        } catch (IOException e) {
            Log.e(TAG, "can't exec the cmd ", e);
            return cpuinfoList;
        }

        InputStreamReader cpuinfoIS = null;
        BufferedReader inStream = null;
        String line;
        try {
            cpuinfoIS = new InputStreamReader(cpuInfo.getInputStream());
            inStream = new BufferedReader(cpuinfoIS);
            while ((line = inStream.readLine()) != null) {
                // keep lines with a percentage, skipping iowait lines
                if (line.contains("%") && !line.contains("iowait")) {
                    cpuinfoList.add(line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "io error when read stream", e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close file stream error", e);
                }
            }
            if (cpuinfoIS != null) {
                try {
                    cpuinfoIS.close();
                } catch (IOException e) {
                    Log.e(TAG, "close file stream error", e);
                }
            }

            // Destroying the process after reading ensures the child doesn't linger if the stream
            // ended early.
            if (cpuInfo != null) {
                cpuInfo.destroy();
            }
        }
        return cpuinfoList;
    }

    /**
     * Local date and time of a wall-clock timestamp in ms, for logs.
     */
    public static String timestamp2String(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timestamp));
    }

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Registering a null receiver for the sticky battery broadcast just returns its last Intent
     * without registering anything. Each caller below re-reads it, so values are current per call.
     */
    private static Intent getBatteryStatus(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Battery level in percent, -1 when unknown. */
    public static int getCurBatteryLevel(Context context) {
        Intent status = getBatteryStatus(context);
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level is scaled to percent with integer division. For example, level 45 with scale
        // 50 gives 90. A missing level or a non-positive scale gives -1.
        return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }

    /** Plugged to a charger. */
    public static boolean isCharging(Context context) {
        Intent status = getBatteryStatus(context);
        // Any non-zero plugged type (AC, USB or wireless) counts as charging. A missing broadcast
        // counts as not charging.
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Battery temperature in whole degrees Celsius. */
    public static int getCurTemp(Context context) {
        Intent status = getBatteryStatus(context);
        // The extra is in tenths of a degree and integer division truncates, so 356 gives 35. A
        // missing broadcast gives 0, which is indistinguishable from a real 0.
        return status == null ? 0 : status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }

    /** Battery voltage in mV. */
    public static int getBatteryVoltage(Context context) {
        Intent status = getBatteryStatus(context);
        return status == null ? 0 : status.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
    }

    /** mAh discharged while the screen was off since the last charge, -1 when unknown. */
    public static int getScreenOffPowerConsumed() {
        try {
            IBatteryStats stats = IBatteryStats.Stub.asInterface(
                    ServiceManager.getService(BatteryStats.SERVICE_NAME));
            // The service's value is truncated to int. A missing service or any remote failure
            // gives -1.
            return stats == null ? -1 : (int) stats.getScreenOffDischargeMah();
        } catch (Exception e) {
            Log.e(TAG, "getScreenOffPowerConsumed", e);
            return -1;
        }
    }

    /** The user's sleep-mode switch ("sleep_mode_user", on unless turned off). */
    public static boolean isSleepModeEnabled(Context context) {
        // The setting is read for the owner user only, and any value other than "on" counts as
        // off.
        return "on".equals(SimpleSettings.Misc.getStringForUser(context, "sleep_mode_user", "on",
                UserHandle.USER_OWNER));
    }

    /** Sleep mode is offered on the China builds; regionOnly=false offers it everywhere. */
    public static boolean isSleepModeViewVisable(boolean regionOnly) {
        // With regionOnly true this is false only on international builds; with regionOnly false
        // it is always true.
        return !regionOnly || !miui.os.Build.IS_INTERNATIONAL_BUILD;
    }

    public static boolean isNfcSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static boolean isBelongToDeviceSeries(String series) {
        // A prefix match on Build.DEVICE, so a series name matches every device name that starts
        // with it.
        return series != null && Build.DEVICE != null && Build.DEVICE.startsWith(series);
    }

    public static boolean isDevelopmentOrDebugVersion() {
        return miui.os.Build.IS_DEVELOPMENT_VERSION || Build.IS_DEBUGGABLE;
    }

    /** A user other than the owner and the XSpace user (999) exists. */
    public static boolean isSecondSpaceOn(Context context) {
        // Returns at the first user whose id is neither the owner's nor 999. A missing
        // UserManager, or a SecurityException when listing users, gives false.
        UserManager um = context.getSystemService(UserManager.class);
        if (um == null) {
            return false;
        }
        try {
            for (UserInfo user : um.getUsers()) {
                if (user.id != UserHandle.USER_OWNER && user.id != 999) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "isSecondSpaceOn: " + e.getMessage());
        }
        return false;
    }

    /** The user joined the user experience program and allows the privacy policy. */
    public static boolean isUserExperienceAndPrivacyAllowed(Context context) {
        return isUserAllowed(context) && isPrivacyEnable(context);
    }

    /** The user experience program switch. */
    public static boolean isUserAllowed(Context context) {
        // The setting defaults to 0, so an unset switch counts as not joined.
        return Settings.Secure.getInt(context.getContentResolver(), "upload_log_pref", 0) == 1;
    }

    /** The user allowed this app's privacy policy (Secure "privacy_status_" + package). */
    public static boolean isPrivacyEnable(Context context) {
        // Unlike isUserAllowed, the default here is 1, so an unset key counts as allowed; only an
        // explicit 0 denies.
        return Settings.Secure.getInt(context.getContentResolver(),
                "privacy_status_" + context.getPackageName(), 1) != 0;
    }

    /** Cloud control may run: no CTA build, or the user allowed the privacy policy. */
    public static boolean isCloudControlAllowed(Context context) {
        return !miui.os.Build.IS_CTA_BUILD || isPrivacyEnable(context);
    }

    /**
     * Region codes checked by isInEURegion, including IS, LI and NO alongside the EU members.
     */
    private static final String[] EU_REGIONS = {"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE",
            "ES", "FI", "FR", "GR", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL",
            "PT", "RO", "SE", "SI", "SK", "IS", "LI", "NO"};

    /**
     * Non-international builds are never treated as in the region, whatever their region code.
     */
    public static boolean isInEURegion() {
        return miui.os.Build.IS_INTERNATIONAL_BUILD
                && ArrayUtils.contains(EU_REGIONS, miui.os.Build.getRegion());
    }

    /** The vendor account's name, "" when none is signed in. */
    public static String getXiaomiAccountName(Context context) {
        // Only the first account of the vendor type is used when several exist.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.xiaomi");
        return (accounts == null || accounts.length == 0) ? "" : accounts[0].name;
    }

    public static boolean isAutoFeedbackEnabled(Context context) {
        return SimpleSettings.Misc.getBoolean(context, "auto_feedback_enable", false);
    }

    /** A device id that stays the same: the IMEI, else ANDROID_ID. */
    public static String getUniqueConstantDeviceId(Context context) {
        // An empty or null IMEI falls back to ANDROID_ID, and the result is "" rather than null
        // when both are missing.
        String id = Device.getIMEI();
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    /**
     * A null string, or one no longer than count, is returned as is. count must not be negative,
     * since the substring start would then pass the string's end and throw.
     */
    public static String getLastCharacters(String str, int count) {
        if (str == null || str.length() <= count) {
            return str;
        }
        return str.substring(str.length() - count);
    }

    public static boolean isBlueToothConnectedOrConnecting(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        // This is the adapter-wide connection state across profiles, not that of any one device.
        int state = adapter.getConnectionState();
        return state == BluetoothAdapter.STATE_CONNECTED || state == BluetoothAdapter.STATE_CONNECTING;
    }

    /** Major class of the first connected Bluetooth device, -1 when none. */
    public static int getBlueToothType(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -1;
        }
        try {
            // Only bonded devices are scanned, and the first one that is connected and has a class
            // decides the result.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.isConnected() && device.getBluetoothClass() != null) {
                    return device.getBluetoothClass().getMajorDeviceClass();
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "getBlueToothType: " + e.getMessage());
        }
        return -1;
    }

    /** Total memory in GB, rounded up (a 5.6 GB phone gives 6). */
    public static int getMemoryIndex() {
        long total = android.os.Process.getTotalMemory();
        // Adding 2^30 - 1 before shifting right by 30 rounds up to whole GiB. Exactly 4 GiB stays
        // 4, while one byte more gives 5.
        return (int) ((total + (1L << 30) - 1) >> 30);
    }

    /**
     * Gives "" both when the package isn't installed and when it has no versionName.
     */
    public static String getVersionName(Context context, String pkgName) {
        try {
            String name = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Lines are joined without their line breaks, which is harmless for JSON. Any I/O error,
     * including a missing asset, gives null; the reader is closed either way.
     */
    public static String getJsonFromAssert(Context context, String fileName) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "getJsonFromAssert " + fileName, e);
            return null;
        }
        return sb.toString();
    }

    /** The index-th field of str split at separator, null when there are fewer. */
    public static String getSeparatedStringAt(String str, char separator, int index) {
        if (str == null || index < 0) {
            return null;
        }
        // Pattern.quote makes characters such as '.' or '|' split literally, and limit -1 keeps
        // trailing empty fields. So "a,,b," with ',' gives "a", "", "b", "", and index 3 returns
        // "".
        String[] fields = str.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
        return index < fields.length ? fields[index] : null;
    }

    /**
     * Walks fields from index 0 until getSeparatedStringAt returns null, re-splitting the list on
     * each step. Fields are trimmed but item is not, so "a, b ,c" contains "b" but not " b". A
     * null list or item gives false.
     */
    public static boolean isContainedWithSeparator(String list, String item, char separator) {
        String field;
        for (int i = 0; list != null && item != null && (field = getSeparatedStringAt(list, separator, i)) != null; i++) {
            if (item.equals(field.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty array returns defaultValue; otherwise defaultValue plays no part in the
     * result.
     */
    public static int getArrayMaxMember(int[] array, int defaultValue) {
        if (array == null || array.length == 0) {
            return defaultValue;
        }
        int max = array[0];
        for (int value : array) {
            max = Math.max(max, value);
        }
        return max;
    }

    /**
     * Surrounding whitespace is trimmed first, so " 42 " gives 42. Null, non-numeric text and
     * values beyond int range give defaultValue.
     */
    public static int toInt(String str, int defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isNumber(String str) {
        // Accepts an optional leading minus and digits only, with no '+' or decimal point. There
        // is no range check, so a string can pass here yet still make toInt return its default.
        return str != null && str.trim().matches("-?\\d+");
    }

    /**
     * Returns a value in [base, base + bound). bound must be positive, or Random.nextInt throws
     * IllegalArgumentException.
     */
    public static int getRandomNextInt(int bound, int base) {
        return new Random().nextInt(bound) + base;
    }

    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            // getDeclaredMethod searches only clazz itself, not its superclasses, so an inherited
            // method is not found and null is returned.
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | SecurityException e) {
            Log.w(TAG, "findMethod " + name + ": " + e.getMessage());
            return null;
        }
    }

    public static int findStaticFieldIntValue(Class<?> clazz, String name, int defaultValue) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            // getInt(null) only works for a static field. An instance field throws
            // NullPointerException, which the RuntimeException catch turns into defaultValue, as
            // it does a non-int field.
            return field.getInt(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "findStaticFieldIntValue " + name + ": " + e.getMessage());
            return defaultValue;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static String getCurrentFormatTime() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // This and the other time helpers use the default time zone.
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(new Date());
    }

    public static String timestamp2DayString(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timestamp));
    }

    /**
     * The hour is 0-23 in the default time zone.
     */
    public static int getNowInHourOfDay() {
        return getTimeInHourOfDay(System.currentTimeMillis());
    }

    public static int getTimeInHourOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /** Calendar.DAY_OF_WEEK of the timestamp, Sunday = 1. */
    public static int getDayOfWeel(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /** The first n processes of "dumpsys cpuinfo", each as {process, cpu}. */
    public static List<Map<String, Object>> getTopNProcessInfoFromCpuInfo(int n) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> lines = getAllProcessInfoFromCpuInfo();
        for (String line : lines) {
            if (result.size() >= n) {
                break;
            }
            String text = line.trim();
            int percent = text.indexOf('%');
            int slash = text.indexOf('/');
            int colon = text.indexOf(':');
            // A line qualifies only when '%' comes after the first character, '/' after it and ':'
            // after that, and it is not the TOTAL line. For example, "+5.6% 321/foo: 3% user"
            // gives process "foo" and cpu 5.
            if (percent <= 0 || slash < percent || colon < slash || text.startsWith("TOTAL")) {
                continue;
            }
            Map<String, Object> item = new HashMap<>();
            item.put("process", text.substring(slash + 1, colon));
            try {
                // A leading '+' is blanked and trimmed before parsing, and the float is truncated
                // to int. A line whose percentage doesn't parse is skipped and doesn't count
                // toward n.
                item.put("cpu", (int) Float.parseFloat(text.substring(0, percent).replace('+', ' ').trim()));
            } catch (NumberFormatException e) {
                continue;
            }
            result.add(item);
        }
        return result;
    }
}
