package com.miui.powerkeeper.feedbackcontrol;

import android.util.Log;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.FileUtil;

/**
 * Thermal switches and temperature readings shared by the thermal info collectors and the thermal
 * switch processors.
 */
public class ThermalManager {
    private static final String TAG = "ThermalManager";

    private static final String KEY_THERMAL_ENABLE = "key_thermal_enable";
    private static final String KEY_XO_TEMP_THRESHOLD = "xo_temp_threshold";
    private static final int DEFAULT_XO_TEMP_THRESHOLD = 45;

    /**
     * True when SimpleSettings "key_thermal_enable" allows thermal info collection.
     */
    public static boolean ThermalCollectorEnabled() {
        return SimpleSettings.Misc.getBoolean(PowerKeeperApplication.getContext(), KEY_THERMAL_ENABLE, false);
    }

    /**
     * XO temperature (degrees) from which whole-phone thermal info is collected.
     */
    public static int getXoTempThreshold() {
        return SimpleSettings.Misc.getInt(PowerKeeperApplication.getContext(), KEY_XO_TEMP_THRESHOLD,
                DEFAULT_XO_TEMP_THRESHOLD);
    }

    /**
     * Readings of the kernel thermal driver's nodes. The nodes hold millidegrees.
     */
    public static class ThermalTempInfoHelper {
        private static final String THERMAL_MESSAGE = "/sys/class/thermal/thermal_message/";
        private static final String BOARD_SENSOR_TEMP = THERMAL_MESSAGE + "board_sensor_temp";
        private static final String AMBIENT_SENSOR_TEMP = THERMAL_MESSAGE + "ambient_sensor_temp";
        private static final String FLASH_TEMP = THERMAL_MESSAGE + "flash_temp";
        private static final String XO_THERM = "xo_therm";

        /**
         * The board sensor in millidegrees, -1 when it cannot be read.
         */
        public static int getVirtualBoardSensorTemp() {
            return readInt(BOARD_SENSOR_TEMP, -1);
        }

        /**
         * The board sensor in degrees.
         */
        public static int getBoardThermalTemp() {
            return readInt(BOARD_SENSOR_TEMP, 0) / 1000;
        }

        /**
         * The ambient sensor in degrees.
         */
        public static int getAmbientTemp() {
            return readInt(AMBIENT_SENSOR_TEMP, 0) / 1000;
        }

        /**
         * The thermal zone named xo_therm in degrees, 0 when there is none.
         */
        public static int getXoThermalTemp() {
            for (int i = 0; ; i++) {
                String type = FileUtil.getFileString("/sys/class/thermal/thermal_zone" + i + "/type");
                if (type == null) {
                    return 0;
                }
                if (XO_THERM.equals(type)) {
                    return readInt("/sys/class/thermal/thermal_zone" + i + "/temp", 0) / 1000;
                }
            }
        }

        /**
         * The flash temperature node's text, null when it cannot be read.
         */
        public static String getFlashTemp() {
            return FileUtil.getFileString(FLASH_TEMP);
        }

        private static int readInt(String path, int defaultValue) {
            String value = FileUtil.getFileString(path);
            if (value == null) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "bad value in " + path + ": " + value);
                return defaultValue;
            }
        }
    }

    /**
     * One process line of "dumpsys cpuinfo", e.g. "12% 1234/system_server: 8% user + 4% kernel".
     * The share is kept in tenths of a percent.
     */
    public static class ProcessInfo {
        private static final int PERCENT_INDEX = 0;
        private static final int NAME_INDEX = 2;
        private static final int MIN_STR_ARRAY_LENGTH = 3;
        public String mPName;
        public int mPercent;
        private String mLineInfo;

        public ProcessInfo(String str) {
            mLineInfo = str;
            String[] strArray = str.split("%|:|/");
            if (strArray.length < MIN_STR_ARRAY_LENGTH) {
                mPName = "Invalid";
                mPercent = -1;
                return;
            }
            mPName = strArray[NAME_INDEX];
            try {
                mPercent = (int) (Float.parseFloat(strArray[PERCENT_INDEX].replace('+', ' ').trim()) * 10);
            } catch (NumberFormatException e) {
                Log.e(TAG, "ProcessInfo " + e);
                mPercent = -1;
            }
        }

        public static boolean isValidProInfoLine(String str) {
            return str != null && str.split("%|:|/").length >= MIN_STR_ARRAY_LENGTH;
        }

        public String lineToString() {
            return mLineInfo == null ? "" : mLineInfo.trim();
        }

        @Override
        public String toString() {
            return "ProcessInfo{pName='" + mPName + "', percent=" + mPercent + "}";
        }
    }
}
