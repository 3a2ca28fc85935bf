package com.miui.powerkeeper.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Utils {
    private static final String TAG = "Utils";

    public static final String AVAILABLE_CPU_FREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";

    public static final String SERVICE_NAME_POWER = "miui.whetstone.power";

    /**
     * Returns null for a negative start or one at or past the end, so an empty input always gives
     * null. For example, five elements with start 2 gives the last three.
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

    public static String toString(String[] strs) {
        if (strs == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String str : strs) {
            // Every element, including the last, is followed by a space. Null elements appear as
            // "null".
            sb.append(str).append(" ");
        }
        return sb.toString();
    }

    public static void logd(String tag, String log) {
        // Debug logs are emitted only on debuggable builds, while the other levels always log.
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

    public static final String MD5(String str) {
        char hexdigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
                'b', 'c', 'd', 'e', 'f' };
        try {
            // The string is encoded with the platform default charset, so non-ASCII input hashes
            // according to that charset.
            byte[] btInput = str.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            int j = md.length;
            // Each digest byte becomes two hex chars, so an MD5 digest of 16 bytes gives 32
            // characters.
            char str1[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int, so the high nibble is masked after the shift.
                // For example, 0xAB gives 'a' here and 'b' on the next line.
                str1[k++] = hexdigits[byte0 >>> 4 & 0xf];
                str1[k++] = hexdigits[byte0 & 0xf];
            }
            return new String(str1);
        } catch (Exception e) {
            Log.e(TAG, "Generate md5 value failed." + e.getMessage());
            // Callers get an empty string, not null, when hashing fails.
            return "";
        }
    }

    /**
     * Lines are joined with no separator. The result is never null: it is "" on any read error or
     * for an empty file.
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


    public static boolean isValidJsonFile(String path) {
        File file = new File(path);
        FileInputStream in = null;
        boolean isValidJson = false;
        try {
            in = new FileInputStream(file);
            int len = in.available();
            int MAX_LENGTH = 1024 * 1024;
            // Files over 1 MiB (1048576 bytes) are rejected without reading. An empty file is also
            // invalid, and the text must be a JSON object, not an array.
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
        // A null name returns false without querying ServiceManager.
        if (serviceName != null && ServiceManager.getService(serviceName) != null) {
            logd(TAG, "isSystemServiceExists return true");
            return true;
        } else {
            logd(TAG, "isSystemServiceExists return false");
            return false;
        }
    }

    public static boolean isPowerKeeperPropertyEnabled() {
        // Only the exact value 1 enables this. When the property is unset it reads as 0.
        return (1 == SystemProperties.getInt("persist.sys.powerkeeper", 0));
    }

    /**
     * Returns null when the file is missing, larger than 1 MiB, empty or unreadable.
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
     * Returns -1 for a null profile, a missing header or version, or a version that is not an
     * integer.
     */
    public static int getProfileVersion(JSONObject profile) {
        int version = -1;
        try {
            if (profile != null) {
                // version "0.1" is treated as 0
                String ver = profile.getJSONObject("header").getString("version");
                // This check runs before parseInt, which would reject "0.1".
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

    public static String[] parseCpuFrequencies() {
        String availableCpuFreqs = Utils.readSystemFile(Utils.AVAILABLE_CPU_FREQ_PATH);
        String[] frequencies = null;

        // This relies on readSystemFile returning "" on failure, so null means the frequencies are
        // unknown. The split drops trailing empty tokens, so "300000 600000 " gives two entries.
        if (!availableCpuFreqs.isEmpty()) {
            frequencies = availableCpuFreqs.split(" ");
        }

        return frequencies;
    }

    /**
     * This is a shallow merge on top-level keys. A nested object from the remote side replaces the
     * local one whole, and local keys absent remotely are kept. If the file at path does not
     * already hold a JSON object, parsing throws and the method returns false without writing.
     */
    public static boolean mergeRemoteResultToFile(Context context, String path, String remoteResult) {
        boolean success = false;
        try {
            JSONObject jsonObj = new JSONObject(remoteResult);
            // The "data" field is a string that itself holds JSON text, so it is parsed a second
            // time.
            String dataStr = jsonObj.getString("data");
            JSONObject remoteData = new JSONObject(dataStr);
            String localDataStr = getJSONString(path);
            JSONObject localData = new JSONObject(localDataStr);
            // remote values override local ones
            Iterator<String> it = remoteData.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = remoteData.get(key);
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
     * This replaces the whole file with the decoded "data" object, written with an indent of 2.
     * Nothing from the existing file is kept.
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

    public static void installApkSilently(Context context, String apkPath) {
        try {
            // The hidden installPackage overload is looked up by reflection. Any failure,
            // including a missing method or field, is logged at debug level and swallowed, so
            // callers cannot tell whether the install started.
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

    public static boolean canUploadAnalytics(Context context, int type) {
        return CloudFunctionConfig.getFunctionEnabled(context, "analytics_upload", true) &&
                CloudFunctionConfig.getFunctionParameters(context, "analytics_upload", "1110110000000000").charAt(type) == '1';
    }

    /**
     * The returned list is never null: it is empty if the command cannot be started.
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

            if (cpuInfo != null) {
                // The child process is destroyed even after a read error, so it is not left
                // running.
                cpuInfo.destroy();
            }
        }
        return cpuinfoList;
    }
}
