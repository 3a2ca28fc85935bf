/*
 * Keeps the device's thermal mode and its downloaded thermal configuration in step across app
 * settings, system properties and the native thermal side. A mode change goes through
 * comunicateWithNative. When asked to, it first records the mode with a handler callback, a
 * persistent property and a global-mode file. It then writes the number to a sysfs node, or sends
 * it over a reserved local socket when that node is not ready. downLoadConfigureDefault asks a
 * cloud endpoint for a config descriptor and stores its enable flag; when the remote file id
 * differs from the saved one, it downloads a zip that unZipConfig checks entry by entry before
 * extracting. All paths come from the same pair of system properties, with the newer one taking
 * precedence.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.statemachine.ThermalSwitchHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import miui.os.SystemProperties;

import org.json.JSONObject;

public class ThermalStoreUtils {

    /**
     * The int modes are the values sent to the native side; only 0 and 1 have string forms kept
     * under key_thermal_configure.
     */
    public static final int THERMAL_DEFALUT_INT = 0;
    public static final int THERMAL_PERFARMANCE_INT = 1;
    public static final int THERMAL_EXTREME_POWER_INT = 2;

    public static final String THERMAL_DEFALUT_STRING = "default";
    public static final String THERMAL_DEFALUT_ZERO_STRING = "0";
    public static final String THERMAL_PERFARMANCE_ONE_STRING = "1";
    public static final String THERMAL_PERFARMANCE_STRING = "performance";

    /**
     * Gates logging of raw server responses and download URLs.
     */
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final String THERMAL_COMMINICATE_CONFIG = "/sys/class/thermal/thermal_message/sconfig";
    private static final String TAG = "ThermalStoreUtils";
    private static final String DEFAULT_GLOBAL_MODE_FILE_PATH = "/data/vendor/thermal/";
    private static final String DEFAULT_CONFIG_FILE_PATH = "/data/thermal/";
    private static final String PROP_THERMAL_CONFIG = "persist.sys.thermal.config";
    private static final String PROP_THERMAL_FILE_PATH = "sys.thermal.data.path";
    private static final String PROP_THERMAL_FILE_PATH_NEW = "vendor.sys.thermal.data.path";

    /**
     * Resolves inputString against parentPath canonically and throws IllegalArgumentException when
     * the result lies outside the parent; otherwise inputString is returned unchanged. Example:
     * parent "/data/thermal/" with entry "../x.conf" resolves to "/data/x.conf", which fails the
     * prefix test. I/O errors while resolving are also turned into IllegalArgumentException.
     */
    private static String checkSlip(String inputString, String parentPath) {
        try {
            File parentFile = new File(parentPath);
            File newFile = new File(parentFile, inputString);
            String parentCanonicalPath = parentFile.getCanonicalPath();
            // The trailing separator makes the prefix test strict, so a sibling such as
            // "/data/thermal2/a" is not taken as inside "/data/thermal".
            if (!parentCanonicalPath.endsWith(File.separator)) {
                parentCanonicalPath += File.separator;
            }
            String newFilePath = newFile.getCanonicalPath();
            if (!newFilePath.startsWith(parentCanonicalPath)) {
                throw new IllegalArgumentException("New file is outside of the parent dir: "
                        + inputString);
            }

        } catch (IOException e) {
            Log.i("checkSlip", "exception = " + e.toString());
            throw new IllegalArgumentException("Unable to resolve path: " + inputString);
        }
        return inputString;
    }

    public static boolean checkThermalConfigReady() {
        return FileUtil.checkConfigReady(TAG, getThermalConfigFilePath());
    }

    /**
     * When needStore is true, the mode is reported, persisted and written to the global-mode file
     * before delivery. Delivery overwrites the sysfs node with the decimal value if it is ready,
     * otherwise it goes through socketCommunicate. Failures are only logged, never thrown.
     */
    public static void comunicateWithNative(int config, boolean needStore) {
        Writer wr = null;
        // record the new mode when it should be persisted
        if (needStore) {
            ThermalSwitchHandler.onPerformenceEnabled(config);
            SystemProperties.set(PROP_THERMAL_CONFIG,config);
            storeThermalGlobalMode(config);
        }
        if (FileUtil.checkFileReady(TAG, THERMAL_COMMINICATE_CONFIG)) {
            try {
                // Append mode is off, so the node holds only the latest value.
                wr = new FileWriter(THERMAL_COMMINICATE_CONFIG, false);
                wr.write(Integer.toString(config));
                Log.e(TAG, "fileWrite:" + config);
            } catch (Exception e) {
                Log.e(TAG, "thermalComunicateException:" + e);
            } finally {
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            socketCommunicate(config);
        }
    }

    /**
     * Returns true only when the archive exists and every entry passes confirmPerPath against the
     * config save path. A missing file, a rejected entry or any exception while reading gives
     * false, and an archive with no entries passes.
     */
    private static boolean confirmPath(String confirmPath) {
        if (!new File(confirmPath).exists()) {
            Log.i(TAG, "file is not exist!");
            return false;
        }
        FileInputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        // A config file's suffix after its last '-' must be one of these names, unless the file
        // name starts with "thermal-map".
        String[] modes = {
        "normal","camera","class0","4k","8k","tgame","mgame",
        "phone","nolimits","video","only","map","high","sgame",
        "pubgmhb","youtube","arvr","extreme","navigation",
        "demo","unfold","devices","boost","india","engine",
        "huanji","videochat","camera2"};
        try {
            inputStream = new FileInputStream(confirmPath);
            zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"));
            ZipEntry nextEntry = null;
            while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                // The first rejected entry ends the scan; the finally block still closes both
                // streams.
                if(!confirmPerPath(nextEntry, getConfigFileSavePath(false), modes)){
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "confirmZipPath Exception", e);
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "confirmZipPath File IOException", e);
            }
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "confirmZipPath Zip IOException", e);
            }
        }
        return true;
    }

    /**
     * Directory entries pass only if their name up to the last slash is exactly "config/". File
     * entries must stay inside fileSavePath; otherwise checkSlip throws, and confirmPath turns
     * that into false. The part after the last slash must start with "thermal", end with ".conf",
     * be at most 255 characters long, and either start with "thermal-map" or have a listed mode
     * between its last '-' and ".conf". Example: "config/thermal-normal.conf" yields "normal" and
     * passes, while "config/thermal-foo.conf" fails.
     */
    private static boolean confirmPerPath(ZipEntry nextEntry, String fileSavePath, String[] modes) {
        if (nextEntry.isDirectory()) {
            String dirPath = nextEntry.getName().substring(0,
                    nextEntry.getName().lastIndexOf('/') + 1);
            if ("config/".equals(dirPath)) {
                return true;
            }
            Log.i(TAG, "dir is not config!");
            return false;
        }

        // With no slash, subIndex is 0 and the whole name counts as the file name.
        int subIndex = nextEntry.getName().lastIndexOf('/') + 1;
        String checkSlipPath = checkSlip(nextEntry.getName(), fileSavePath);
        String fileName = checkSlipPath.substring(subIndex);
        // Since the name is at least seven characters once it starts with "thermal", the
        // lastIndexOf test is the same as ending with ".conf".
        if (fileName != null && fileName.length() <= 255 && fileName.indexOf("thermal") == 0
                && (fileName.lastIndexOf(".conf") == fileName.length() - 5)) {
            if ((fileName.indexOf("thermal-map") == 0)
                || ArrayUtils.contains(modes, fileName.substring(fileName.lastIndexOf('-')+1, fileName.lastIndexOf(".conf")))){
                return true;
            } else {
                Log.i(TAG, "config name is illegal!");
                return false;
            }
        }
        Log.i(TAG, "file name is illegal!");
        return false;
    }

    /**
     * Builds one of two request forms. The new cloud-control form sends uuid, upid, region and
     * bucket names and the device type, and stops unless msgCode is 200. The older form appends
     * the device type to a fixed base URL. Both lead to a JSON descriptor holding an "exloc" file
     * id and an "enable" flag. Exceptions in the descriptor handling are logged, not thrown.
     */
    public static void downLoadConfigureDefault(Context context, boolean ignoreCloudSwitch) {
        Log.i(TAG, "downLoadConfigureDefault");
        String hashResult = null;
        int isNewCloud = 0;
        boolean isNewCloudControl = LocalUpdateUtils.useNewCloudControl();
        if (isNewCloudControl) {
            isNewCloud = 1;
            String url = Constants.CLOUD_NEW_SERVER + "uuid="
                + LocalUpdateUtils.getUUID(context);
            String upid = LocalUpdateUtils.getUPID(context,
                    "thermal_config_path_upid", ignoreCloudSwitch);
            url += "&upid=" + upid;
            url += "&regionName=thermal" + "&bucketName="
                    + "thermal_config_path" + "&typeReg="
                    + Device.getInstance().getType(context);
            hashResult = HttpUtils.httpGet(url, Constants.CLOUD_THERMAL_NEW_SID);
            // A null or empty response ends the call with nothing changed.
            if (hashResult == null || hashResult.isEmpty()) {
                String str = "downLoadConfigureDefault result is empty";
                Log.d(TAG, str);
                return;
            }
            String ret = "";
            if (DEBUG) {
                Log.d(TAG, "downLoadConfigureDefault result=" + hashResult);
            }

            try {
                JSONObject jsonObject = new JSONObject(hashResult);
                int result = jsonObject.getInt("msgCode");
                switch (result) {
                    case 200: // hit
                        ret = "hit profile";
                        break;
                    case 201: // nohit
                        ret = "none profile match the type";
                        break;
                    case 202:
                        ret = "gray test, not hit";
                        break;
                    case 203:
                        ret = "no update profile";
                        break;
                    default:
                        ret = "unknown";
                }
                Log.d(TAG, ret);
                if (result != 200) {
                    Log.i(TAG, "no new clould configuration, returnCode = " + result);
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "downLoadConfigureDefault", e);
            }

        } else {
            String url = Constants.CLOUD_THERMAL_CONFIG_FILE_PATH + Device.getInstance().getType(context);
            hashResult = HttpUtils.httpGet(url, "YOUR_SERVICE_ID");
            if (hashResult == null || hashResult.isEmpty()) {
                String str = "get no data for thermal : " + hashResult;
                Log.d(TAG, str);
                return;
            }
            if (DEBUG) {
              Log.d(TAG, "hashResult : " + hashResult.toString());
            }
        }

        try {
            final String KEY_THERMAL_CONFIG_PATH = "thermal_config_path";
            JSONObject exlocJson = null;
            String data = null;
            // New responses nest the descriptor as a JSON string at profile.thermal_config_path;
            // old ones carry it in "data".
            if (isNewCloud != 0) {
                JSONObject jsonObject = new JSONObject(hashResult);
                String profileStr = jsonObject.getString("profile");
                JSONObject profileObj = new JSONObject(profileStr);
                data = profileObj.getString(KEY_THERMAL_CONFIG_PATH);
            } else {
                JSONObject jsonObject = new JSONObject(hashResult);
                data = jsonObject.getString("data");
            }
            exlocJson = new JSONObject(data);
            String remoteFileId = exlocJson.getString("exloc");
            String flag = exlocJson.getString("enable");
            // The flag is stored whatever its value; warmControlModeSupported reads it later.
            SimpleSettings.Misc.putString(context,
                    "key_thermal_cloud_switch", flag);
            // A flag of "0" resets the stored mode to default and, if config files are present,
            // pushes and records mode 0.
            if ("0".equals(flag)) {
                SimpleSettings.Misc.putString(context,
                        "key_thermal_configure", THERMAL_DEFALUT_STRING);
                if (checkThermalConfigReady()) {
                    comunicateWithNative(THERMAL_DEFALUT_INT, true);
                }
            }
            Log.i(TAG, "remoteData: " + data + "remoteFileId" + remoteFileId);

            String localSaveHash = SimpleSettings.Misc.getString(context,
                    "key_thermal_performance_last_update_fileid", "");
            // The file is downloaded when the config directory is not ready, when the remote id
            // differs (ignoring case) from the last saved id, or when the caller forces it with
            // ignoreCloudSwitch.
            if (!(checkThermalConfigReady())
                    || !(localSaveHash.equalsIgnoreCase(remoteFileId)) || ignoreCloudSwitch) {
                String contentUrl = "https://file.market.example/download/" + remoteFileId;
                if (DEBUG) {
                    Log.i(TAG, "contentUrl: " + contentUrl);
                }
                boolean isLoadSucess = HttpUtils.loadFile(contentUrl, getConfigFileSavePath(false));
                if (DEBUG) {
                  Log.i(TAG, "isLoadSucess: " + isLoadSucess);
                }
                // The id and time are saved only after a successful download, so a failed download
                // is tried again on the next call.
                if (isLoadSucess) {
                    SimpleSettings.Misc.putString(context,
                            "key_thermal_performance_last_update_fileid", remoteFileId);
                    localSaveHash = SimpleSettings.Misc.getString(context,
                            "key_thermal_performance_last_update_fileid", "");
                    Log.i(TAG, "local_saved_hash: " + localSaveHash);
                    SimpleSettings.Misc.putString(context,
                            "key_thermal_performance_last_update_time",
                            Utils.getCurrentFormatTime());
                    // unZipConfig looks for the archive under the URL's last path segment, which
                    // is remoteFileId, inside the save path.
                    unZipConfig(contentUrl);
                }
            } else {
                Log.i(TAG, "No need to get remote data: " + localSaveHash);
            }
        } catch (Exception e) {
            Log.d(TAG, "startUpdate", e);
        }
    }

    /**
     * With isToast true the last character is dropped, which removes the trailing slash from a
     * path like "/data/thermal/" to give "/data/thermal"; unZipConfig uses this form as the
     * extraction target.
     */
    public static String getConfigFileSavePath(boolean isToast) {
        String path = SystemProperties.get(PROP_THERMAL_FILE_PATH_NEW,
                SystemProperties.get(PROP_THERMAL_FILE_PATH ,DEFAULT_CONFIG_FILE_PATH));
        if (isToast) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The newer property wins, then the older one, then the vendor default; the file name is
     * appended directly, so property values need a trailing slash.
     */
    public static String getGlobalModeFilePath() {
        String path = SystemProperties.get(PROP_THERMAL_FILE_PATH_NEW,
                SystemProperties.get(PROP_THERMAL_FILE_PATH ,DEFAULT_GLOBAL_MODE_FILE_PATH));
        return path + "thermal-global-mode";
    }

    public static String getThermalConfigFilePath() {
        String path = SystemProperties.get(PROP_THERMAL_FILE_PATH_NEW,
                SystemProperties.get(PROP_THERMAL_FILE_PATH ,DEFAULT_CONFIG_FILE_PATH));
        return path + "config/";
    }

    /**
     * Any stored value other than "performance", including unknown ones, maps to mode 0; needStore
     * is false, so nothing is persisted again.
     */
    public static void restoreThermalMode(Context context) {
        String thermalPerformance = SimpleSettings.Misc.getString(context,
                "key_thermal_configure", THERMAL_DEFALUT_STRING);
        if (thermalPerformance.equals(THERMAL_PERFARMANCE_STRING)) {
            comunicateWithNative(THERMAL_PERFARMANCE_INT, false);
        }else{
            comunicateWithNative(THERMAL_DEFALUT_INT, false);
        }
    }

    /**
     * Writes the decimal mode to the reserved-namespace socket "thermal-switch-socket" and closes
     * it; connect or write failures are only logged.
     */
    public static void socketCommunicate(int config) {
        LocalSocket client = null;
        OutputStream os = null;
        Log.i(TAG, "socket:" + config);
        try {
           client  = new LocalSocket();
           client.connect(new LocalSocketAddress("thermal-switch-socket",LocalSocketAddress.Namespace.RESERVED));
           os = client.getOutputStream();
           if (os != null) {
               os.write(String.valueOf(config).getBytes());
               os.flush();
               Log.i(TAG, "socket connect successful!");
           }
        } catch (IOException e) {
           Log.i(TAG, "exception = " + e.toString());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.i(TAG, "exception when close socket");
                }
            }
            if(client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    Log.i(TAG, "exception when close socket");
                }
            }
        }

    }
    /**
     * Sends nothing when the stored string already matches the mode; any mode other than 1 is
     * compared with "default". Example: with "performance" stored and mode 2, the comparison is
     * against "default", which differs, so 2 is sent without being stored.
     */
    public static void storeOthernessThermalMode(Context context, int mode) {
        String thermalPerformance = SimpleSettings.Misc.getString(context,
                "key_thermal_configure", THERMAL_DEFALUT_STRING);
        if (thermalPerformance.equals(mode == THERMAL_PERFARMANCE_INT ? THERMAL_PERFARMANCE_STRING : THERMAL_DEFALUT_STRING)) {
            return;
        }
        comunicateWithNative(mode, false);
    }

    /**
     * Overwrites the global-mode file only when FileUtil reports it ready; errors are logged.
     */
    private static void storeThermalGlobalMode(int mode) {
        Writer wr = null;
        String path = getGlobalModeFilePath();
        if (FileUtil.checkFileReady(TAG, path)) {
            try {
                wr = new FileWriter(path, false);
                wr.write(Integer.toString(mode));
                Log.e(TAG, "fileWrite:" + mode);
            } catch (Exception e) {
                Log.e(TAG, "storeThermalGlobalModeException:" + e);
            } finally {
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Extracts the archive only if confirmPath accepts it, and deletes a rejected archive without
     * extracting. An accepted archive is unpacked into the save path without its trailing slash
     * and then deleted. URL and I/O errors are logged.
     */
    public static void unZipConfig(String downLoadUrl) {
        try {
            URL url = new URL(downLoadUrl);
            String zipFileName = new File(url.getFile()).getName();
            if (!confirmPath(getConfigFileSavePath(false) + zipFileName)) {
                FileUtil.deleteFile(getConfigFileSavePath(false) + zipFileName);
                return;
            }
            FileUtil.unZipFile(getConfigFileSavePath(false) + zipFileName, getConfigFileSavePath(true));
            Log.i(TAG, "nowzipfilename: " + zipFileName);
            FileUtil.deleteFile(getConfigFileSavePath(false) + zipFileName);
        } catch (MalformedURLException e) {
            Log.i("unZipConfig", "exception = " + e.toString());
        } catch (IOException e) {
            Log.i("unZipConfig", "exception = " + e.toString());
        }
    }

    /**
     * True only when the stored switch is "1", the caller runs as the owner user and the config
     * directory is ready. An empty switch, such as before any download, gives false without
     * logging.
     */
    public static boolean warmControlModeSupported(Context context) {
        boolean isSupported = false;
        String uiEnable = SimpleSettings.Misc.getString(
                context, "key_thermal_cloud_switch", "");
        if (!"0".equals(uiEnable) && (UserHandle.myUserId() == UserHandle.USER_OWNER)) {
            if ("1".equals(uiEnable) && checkThermalConfigReady()) {
                isSupported = true;
            }
        } else {
            Log.i(TAG, "uiEnabled:" + uiEnable + ","
                    + "UserHandle.myUserId():" + UserHandle.myUserId() + ","
                    + "UserHandle.USER_OWNER:" + UserHandle.USER_OWNER);
        }
        return isSupported;
    }
}
