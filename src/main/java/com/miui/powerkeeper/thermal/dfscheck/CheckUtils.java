/*
 * Finds the sysfs paths of thermal sensors and cooling devices, keeps them in name-to-path maps,
 * and offers string-to-number helpers that return fixed sentinel values on failure.
 * registerNtcAndDeviceMap scans the thermal class directory. Listed sensor zones go into the NTC
 * map, pointing at their temp file, and every cooling device goes into the cooling map, pointing
 * at its cur_state file. It then calls addDeviceMap, which reads the thermald device config and
 * resolves each named device either to its own path or through the cooling map, so the scan must
 * come first. The NTC and device maps are locked on the map objects themselves; the cooling map is
 * not locked.
 */
package com.miui.powerkeeper.thermal.dfscheck;

import android.util.Log;

import com.miui.powerkeeper.thermal.dfsreport.ThermalDfsInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CheckUtils implements ThermalDfsInterface.ntcRegister, ThermalDfsInterface.deviceRegister {
    private static CheckUtils mCheckUtilsInstance;
    private static final String TAG = "powerkeeper.dfsutils";
    private static String mNtcAndDeviceHeadPath = "/sys/class/thermal";
    private static String mThermaldDevicesPath = "/vendor/etc/thermald-devices.conf";
    /**
     * Returned by transToInteger when input is null, empty or unparsable.
     */
    public int mTransError = -100000;
    /**
     * Returned by transToLong on the same failures as the int helper.
     */
    public Long mLongTransError = -900000L;
    /**
     * Returned by levelTransToInteger on failure, so a real input of "-1" cannot be told apart
     * from an error.
     */
    public int mLeveltransError = -1;
    /**
     * Only thermal zones whose type file's first line exactly equals one of these names are added
     * to the NTC map.
     */
    ArrayList<String> mArrThermalNTC = new ArrayList<String>(Arrays.asList(
            "cam_therm0",
            "cam_therm1",
            "pa_therm0",
            "pa_therm1",
            "conn_therm",
            "slave_therm",
            "modem1_pa0",
            "modem1_pa1",
            "modem1_quiet",
            "modem1_wifi",
            "wireless_therm",
            "flash_therm",
            "charger_therm0",
            "charger_therm1",
            "wifi_therm",
            "cpu_therm",
            "xo-therm",
            "quiet_therm",
            "backlight_therm",
            "mtktsAP",
            "mtktsbtsmdpa",
            "mtktsbtsnrpa",
            "mtktsbattery",
            "mtktscpu"));
    /**
     * NTC name to its temp file path, filled by registerNtcInMap, which keeps the first path seen
     * for a name.
     */
    private HashMap<String, String> mNtcMap = new HashMap<String, String>();
    private HashMap<String, String> mDeviceMap = new HashMap<String, String>();
    /**
     * Cooling device type to its cur_state path, filled only during the scan and read only by
     * addDeviceMap.
     */
    private HashMap<String, String> mCoolingDeviceMap = new HashMap<String, String>();

    private CheckUtils() {
    }

    /**
     * Synchronized so two threads calling this for the first time cannot each create an instance.
     */
    public static synchronized CheckUtils getCheckUtilsInstance() {
        if (mCheckUtilsInstance == null) {
            mCheckUtilsInstance = new CheckUtils();
        }
        return mCheckUtilsInstance;
    }

    public static String getNtcAndDeviceHeadPath() {
        return mNtcAndDeviceHeadPath;
    }

    //init mDeviceMap
    private void addDeviceMap() {
        String deviceName = null;
        File configFile = new File(mThermaldDevicesPath);
        if (!configFile.exists()) {
            Log.e(TAG, "thermald devices is not found");
            return;
        }

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(configFile)));

            boolean isDeviceNameFind = false;
            String bufferLine;
            while ((bufferLine = bufferedReader.readLine()) != null) {
                // "cooling_name:" also contains "name:", so it is excluded here. While a name is
                // pending, a further name line is ignored until a path or cooling_name line uses
                // it. Example: "name: skin" splits into "name" and " skin", and trimming gives
                // "skin".
                if ((bufferLine.contains("name:")) && (bufferLine.contains("cooling_name:") == false)
                        && (isDeviceNameFind == false)) {
                    String[] splitStr = bufferLine.split(":");
                    if (splitStr.length > 1) {
                        deviceName = splitStr[1].trim();
                    }
                    isDeviceNameFind = true;
                } else if ((bufferLine.contains("path:")) && (isDeviceNameFind)) {
                    // The value stored is the text between the first and second colon, not
                    // trimmed, so "path: /sys/x" stores " /sys/x" with its leading space.
                    String[] splitStr = bufferLine.split(":");
                    if (splitStr.length > 1) {
                        addDeviceInMap(deviceName, splitStr[1]);
                        isDeviceNameFind = false;
                    }
                } else if ((bufferLine.contains("cooling_name:")) && (isDeviceNameFind)) {
                    String[] splitStr = bufferLine.split(":");
                    if (splitStr.length > 1) {
                        // The raw text after the colon is the lookup key, so it only matches a
                        // cooling device whose type line is identical. If nothing matches, nothing
                        // is added, but the pending name is still cleared.
                        if (mCoolingDeviceMap.get(splitStr[1]) != null) {
                            addDeviceInMap(deviceName, mCoolingDeviceMap.get(splitStr[1]));
                        }
                        isDeviceNameFind = false;
                    }
                }
            }
        } catch (FileNotFoundException mE) {
            Log.e(TAG, "open thermald devices is fail");
        } catch (IOException mE) {
            Log.e(TAG, "read thermald devices is fail");
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException mE) {
                    Log.e(TAG, "getMultiThermalIndex IOException" + mE);
                }
            }
        }
    }

    /**
     * Unlike registerDeviceInMap, this overwrites any existing path for the name.
     */
    public void addDeviceInMap(String deviceName, String devicePath) {
        synchronized (mDeviceMap) {
            mDeviceMap.put(deviceName, devicePath);
        }
    }

    /**
     * Returns the live map without locking; a caller iterating it while another thread registers
     * should lock on the map itself.
     */
    public HashMap<String, String> getDeviceMap() {
        return mDeviceMap;
    }

    /**
     * Returns only the first line of the file. Returns null if the file is missing, empty or
     * unreadable. A FileNotFoundException after the existence check is logged and also yields null.
     */
    public String getNtcAndDeviceName(String mPath) {
        BufferedReader buf = null;
        String mStr = null;
        try {
            File mFile = new File(mPath);
            if (!mFile.exists()) {
                return null;
            }
            buf = new BufferedReader(new InputStreamReader(
                    new FileInputStream(mFile)));
            mStr = buf.readLine();
            buf.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getNtcAndDeviceName FileNotFoundException" + e);
        } catch (IOException mE) {
            Log.e(TAG, "getNTCThermal IOException" + mE);
        } finally {
            if (buf != null) {
                try {
                    // Closing a BufferedReader a second time after the close in the try block has
                    // no effect.
                    buf.close();
                } catch (IOException mE) {
                    Log.e(TAG, "getMultiThermalIndex IOException" + mE);
                }
            }
        }
        return mStr;
    }

    /**
     * The lock only covers fetching the reference; later reads of the returned map are not
     * protected by it.
     */
    public HashMap<String, String> getNtcMap() {
        synchronized (mNtcMap) {
            return mNtcMap;
        }
    }

    /**
     * Example: "3" returns 3, while "3.5", "" or null log an error and return -1.
     */
    public Integer levelTransToInteger(String mFuncName, String mTrans) {
        int mReturn = mLeveltransError;
        String mLogName = "Util:" + mFuncName;

        if ((mTrans == null) || (mTrans.equals(""))) {
            Log.e(mLogName, "can not tans " + mTrans + " in " + mLogName + "to int");
            return mReturn;
        }
        try {

            mReturn = Integer.parseInt(mTrans);
        } catch (NumberFormatException mE) {
            Log.e(mLogName, "can not tans " + mTrans + " in " + mLogName + "to int throw error");
            return mLeveltransError;
        }
        return mReturn;
    }

    public boolean ntcMapIsEmpty() {
        boolean isEmpty = true;
        synchronized (mNtcMap) {
            isEmpty = mNtcMap.isEmpty();
        }
        return isEmpty;
    }

    /**
     * Writes NTC entries first, then device entries, each as "key:value\n"; order within each map
     * follows HashMap iteration and is not fixed.
     */
    public String printNtcAndDevice() {
        String mResult = "";
        synchronized (mNtcMap) {
            for (Map.Entry<String, String> mEntry : mNtcMap.entrySet()) {
                String mKey = mEntry.getKey();
                String mValue = mEntry.getValue();
                mResult += (mKey + ":" + mValue + "\n");
            }
        }
        synchronized (mDeviceMap) {
            for (Map.Entry<String, String> mEntry : mDeviceMap.entrySet()) {
                String mKey = mEntry.getKey();
                String mValue = mEntry.getValue();
                mResult += (mKey + ":" + mValue + "\n");
            }
        }
        return mResult;
    }

    /**
     * Keeps the first path registered for a name; later calls with the same name are ignored.
     */
    @Override
    public void registerDeviceInMap(String deviceName, String mPath) {
        synchronized (mDeviceMap) {
            if (!mDeviceMap.containsKey(deviceName)) {
                mDeviceMap.put(deviceName, mPath);
            }
        }
    }

    public void registerNtcAndDeviceMap() {
        // Scanning runs only while the NTC map is empty; once any sensor was found, a later call
        // also skips addDeviceMap.
        if (!ntcMapIsEmpty()) {
            Log.d(TAG, "ntc map already find path");
            return;
        }
        Log.d(TAG, "add ntc from find");
        String mPath;
        File mDirName = new File(mNtcAndDeviceHeadPath);
        File mArr[];
        if (!mDirName.exists()) {
            Log.e(TAG, "can not get thermal_message!");
        } else {
            mArr = mDirName.listFiles();
            String mTempHead;
            String mTypeHead;
            for (int i = 0; i < mArr.length; i++) {
                // Example: thermal_zone12/type reading "cpu_therm" maps "cpu_therm" to the thermal
                // directory path plus "/thermal_zone12/temp".
                if ((mArr[i].getName().contains("thermal_zone")) && (mArr[i].isDirectory())) {
                    mTypeHead = mArr[i].getPath() + File.separator + "type";
                    mPath = getNtcAndDeviceName(mTypeHead);
                    if (mPath == null) {
                        // This logs the result of isDirectory(), which is always true on this
                        // branch, rather than the directory name.
                        Log.d(TAG, "can not get ntc name from " + mArr[i].isDirectory());
                    } else if (mArrThermalNTC.contains(mPath)) {
                        Log.d(TAG, "add ntc " + mPath);
                        mTempHead = mArr[i].getPath() + File.separator + "temp";
                        registerNtcInMap(mPath, mTempHead);
                    }
                } else if ((mArr[i].getName().contains("cooling_device")) && (mArr[i].isDirectory())) {
                    mTypeHead = mArr[i].getPath() + File.separator + "type";
                    mPath = getNtcAndDeviceName(mTypeHead);
                    if (mPath == null) {
                        Log.d(TAG, "can not get ntc name from " + mArr[i].isDirectory());
                    } else {
                        mTempHead = mArr[i].getPath() + File.separator + "cur_state";
                        mCoolingDeviceMap.put(mPath, mTempHead);
                    }
                }
            }
        }
        // Must run after the scan so that cooling_name entries in the config can resolve through
        // mCoolingDeviceMap.
        addDeviceMap();
    }

    @Override
    public void registerNtcInMap(String ntcName, String mPath) {
        synchronized (mNtcMap) {
            if (!mNtcMap.containsKey(ntcName)) {
                mNtcMap.put(ntcName, mPath);
            }
        }
    }

    /**
     * Returns null for null or empty input without logging, and for any other spelling with a log.
     * Only the exact forms listed count, so "TRUE" gives true but "tRue" or "yes" give null.
     */
    public Boolean transToBoolean(String mFuncName, String mTrans) {
        Boolean mReturn = null;

        if ((mTrans == null) || (mTrans.length() <= 0)) {
            return mReturn;
        }

        if ((mTrans.equals("0")) || (mTrans.equals("false")) || (mTrans.equals("FALSE")) || (mTrans.equals("False"))) {
            mReturn = false;
        } else if ((mTrans.equals("1")) || (mTrans.equals("true")) || (mTrans.equals("TRUE")) || (mTrans.equals("True"))) {
            mReturn = true;
        } else {
            String mLogName = mFuncName;
            Log.e(mLogName, "can not trans " + mTrans + " int " + mFuncName + " to boolean");
        }

        return mReturn;
    }

    /**
     * Values outside the int range, such as "2147483648", throw NumberFormatException and return
     * -100000, as do non-numeric strings.
     */
    public Integer transToInteger(String mFuncName, String mTrans) {
        int mReturn = mTransError;
        String mLogName = "Util:" + mFuncName;

        if ((mTrans == null) || (mTrans.equals(""))) {
            Log.e(mLogName, "can not tans " + mTrans + " in " + mLogName + "to int");
            return mReturn;
        }

        try {
            mReturn = Integer.parseInt(mTrans);
        } catch (NumberFormatException mE) {
            Log.e(mLogName, "can not tans " + mTrans + " in " + mLogName + "to int throw error");
            return mTransError;
        }
        return mReturn;
    }

    /**
     * Accepts values beyond the int range, for example "12345678901", and returns -900000 on null,
     * empty or unparsable input.
     */
    public Long transToLong(String mFuncName, String mTrans) {
        Long mReturn = mLongTransError;
        String mLogName = "Util:" + mFuncName;

        if ((mTrans == null) || (mTrans.equals(""))) {
            Log.e(mLogName, "can not tans " + mTrans + " in " + mLogName + "to long");
            return mReturn;
        }

        try {
            mReturn = Long.parseLong(mTrans);
        } catch (NumberFormatException mE) {
            Log.e(mLogName, "can not tans " + mTrans + " in " + mLogName + "to int throw error");
            return mLongTransError;
        }
        return mReturn;
    }

    @Override
    public void unRegisterDeviceInMap(String deviceName) {
        synchronized (mDeviceMap) {
            if (mDeviceMap.containsKey(deviceName)) {
                mDeviceMap.remove(deviceName);
            }
        }
    }

    @Override
    public void unRegisterNtcInMap(String ntcName) {
        synchronized (mNtcMap) {
            if (mNtcMap.containsKey(ntcName)) {
                mNtcMap.remove(ntcName);
            }
        }
    }
}
