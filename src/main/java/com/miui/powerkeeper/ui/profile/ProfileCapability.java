/*
 * Loads the profile capabilities once per process from string array resources: the mandatory and
 * optional event lists, a default parameter for each action name, and, for recognised actions, the
 * array of allowed values taken from GlobalConfigure. The default for set_cpufreq_max is given as
 * a level and converted here to a frequency from the device's frequency table. ActionInfo and
 * GroupInfo read the defaults and the mandatory events through getInstance. If any lookup fails,
 * all four fields are reset to null, so every getter returns null.
 */
package com.miui.powerkeeper.ui.profile;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.miui.powerkeeper.GlobalConfigure;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProfileCapability {

    private static final String TAG = "ProfileCapability";
    /**
     * Singleton created by getInstance. Contexts passed on later calls are ignored.
     */
    private static ProfileCapability mInstance = null;
    private Context mContext = null;
    /**
     * Mandatory and optional event lists loaded from resources.
     */
    private ArrayList mMandatoryEventList;
    private ArrayList mOptionalEventList;

    /** The configure detail info*/
    private Map mDefaultActionParamMap;
    /** The available configure detail info list*/
    private Map mAvailableActionParamsMap;

    public static synchronized ProfileCapability getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new ProfileCapability(context);
        }
        return mInstance;
    }

    public ProfileCapability(Context context)
    {
        // The application context is kept rather than the caller's context.
        mContext = context.getApplicationContext();

        initDefaultValue();
        // The second reset clears maps that were partly filled before a failure, so callers see
        // either a complete load or all nulls.
        if(!initFromCapablityFile()) {
            initDefaultValue();
        }
    }

    /**
     * Get mandatory event list.
     *
     * @return ArrayList.
     */
    public ArrayList getMandatoryEventList() {
        // Returns the stored list itself, not a copy, or null if loading failed. Changes made by a
        // caller are seen by every user of the singleton.
        return mMandatoryEventList;
    }

    /**
     * Get optional event list.
     *
     * @return ArrayList.
     */
    public ArrayList getOptionalEventList() {
        return mOptionalEventList;
    }

    /**
     * Get default action configure info.
     *
     * @return Map.
     */
    public Map getDefaultAcionParamMap() {
        // Returns null after a failed load. ActionInfo(Context, String) calls get on the result.
        return mDefaultActionParamMap;
    }

    /**
     * Get available action configure info.
     *
     * @return Map.
     */
    public Map getAvailableActionParamsMap() {
        return mAvailableActionParamsMap;
    }

    /**
     * Init the default value of var.
     */
    private void initDefaultValue() {
        mMandatoryEventList = null;
        mOptionalEventList = null;
        mDefaultActionParamMap = null;
        mAvailableActionParamsMap = null;
    }

    /** Initialize the maps from the string array resources.
     *
     * @return boolean result of opt execution result.
     */
    private boolean initFromCapablityFile() {
        // Only Resources.NotFoundException is caught here. Other failures return false through the
        // explicit checks below.
        try {
            mDefaultActionParamMap = new HashMap();
            mAvailableActionParamsMap = new HashMap();

            // index 0: mandatory events, index 1: optional events
            String event[][] = { mContext.getResources().getStringArray(R.array.def_mandatory_event),
                                 mContext.getResources().getStringArray(R.array.def_optional_event)
                            };

            // index 0: parameter names, index 1: parameter values
            String action_param[][] = {
                        mContext.getResources().getStringArray(R.array.default_param_name),
                        mContext.getResources().getStringArray(R.array.default_param_value)
            };

            mMandatoryEventList = getListFromArray(event[0]);
            mOptionalEventList = getListFromArray(event[1]);
            for (int i = 0; i < action_param[0].length; i++) {

                /* Set the default value for cpufreq according to the level */
                if (action_param[0][i].equals("set_cpufreq_max")) {
                    // The resource value is a level, not a frequency. For example, with a table of
                    // 10 frequencies and level 7, 7/15*10 = 4.67 truncates to index 4.
                    int level = Integer.parseInt(action_param[1][i]);
                    String[] cpuFrequencies = Utils.parseCpuFrequencies();
                    if (cpuFrequencies == null) {
                        return false;
                    }

                    int n = cpuFrequencies.length;
                    if (n > 0) {
                        // level is clamped to 1..15 and mapped onto the frequency table
                        if (level < 1) {
                            level = 1;
                        } else if (level > 15) {
                            level = 15;
                        }

                        int res = (int) (((1.0) * level / 15.0) * n);

                        if (res >= n) {
                            res = n - 1;
                        } else if (res < 0) {
                            res = 0;
                        }

                        action_param[1][i] = cpuFrequencies[res];
                    }
                    // The allowed values for set_cpufreq_max are the full frequency table.
                    cpuFrequencies = Utils.parseCpuFrequencies();
                    if (cpuFrequencies == null) {
                        return false;
                    }

                    mAvailableActionParamsMap.put("set_cpufreq_max", cpuFrequencies);
                } else if (action_param[0][i].equals("set_cpu_powermode")) {
                    String[] powerModes = parseCpuPowerMode();
                    // Any missing allowed-value array fails the whole load.
                    if (powerModes == null) {
                        return false;
                    }
                    mAvailableActionParamsMap.put("set_cpu_powermode", powerModes);
                } else if (action_param[0][i].equals("set_lcd_mode")) {
                    String[] lcdModes = parseLcdMode();
                    if (lcdModes == null) {
                        return false;
                    }
                    mAvailableActionParamsMap.put("set_lcd_mode", lcdModes);
                } else if (action_param[0][i].equals("set_data_connection")) {
                    String[] dataModes = parseDataConnectionMode();
                    if (dataModes == null) {
                        return false;
                    }
                    mAvailableActionParamsMap.put("set_data_connection", dataModes);
                } else if (action_param[0][i].equals("set_location")) {
                    String[] locationModes = parseLocationMode();
                    if (locationModes == null) {
                        return false;
                    }
                    mAvailableActionParamsMap.put("set_location", locationModes);
                } else if (action_param[0][i].equals("set_idle_notification")) {
                    String[] idleNotifyModes = parseIdleNotificationMode();
                    if (idleNotifyModes == null) {
                        return false;
                    }
                    mAvailableActionParamsMap.put("set_idle_notification", idleNotifyModes);
                } else if (action_param[0][i].equals("set_keyguard_notification")) {
                    String[] keyguardNotifyModes = parseKeyguardNotificationMode();
                    if (keyguardNotifyModes == null) {
                        return false;
                    }
                    mAvailableActionParamsMap.put("set_keyguard_notification", keyguardNotifyModes);
                } else if (action_param[0][i].equals("set_sync_alarm")) {
                    String[] syncAlarmModes = parseSyncAlarmMode();
                    if (syncAlarmModes == null) {
                        return false;
                    }
                    mAvailableActionParamsMap.put("set_sync_alarm", syncAlarmModes);
                }   else if (action_param[0][i].equals("set_bg_data_delay_time")) {
                    String[] delayTimeModes = parseBgDataDelayTimeMode();
                    if (delayTimeModes == null) {
                        return false;
                    }
                    mAvailableActionParamsMap.put("set_bg_data_delay_time", delayTimeModes);
                }

                // A default is stored for every name, including names with no branch above. For
                // set_cpufreq_max this is the chosen frequency string, unless the table is empty,
                // in which case the level string stays.
                mDefaultActionParamMap.put(action_param[0][i], action_param[1][i]);

            }

        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "initFromCapablityFile" + e.getMessage());
            return false;
        }

        return true;
    }

    private ArrayList getListFromArray(String[] array) {
        ArrayList list;
        // A null array gives a null list rather than an empty one.
        if (array == null) {
            list = null;
        } else {
            list = new ArrayList();
            Collections.addAll(list, array);
        }

        return list;
    }

    /**
     * Each parse method returns the GlobalConfigure array itself, so the available-values map
     * shares those arrays.
     */
    private String[] parseCpuPowerMode() {
        return GlobalConfigure.AVAILABLE_CPU_POWERMODE;
    }

    private String[] parseLcdMode() {
        return GlobalConfigure.AVAILABLE_LCD_MODE;
    }

    private String[] parseDataConnectionMode() {
        return GlobalConfigure.AVAILABLE_DATA_CONNECTION_MODE;
    }

    private String[] parseLocationMode() {
        return GlobalConfigure.AVAILABLE_LOCATION_MODE;
    }

    private String[] parseIdleNotificationMode() {
        return GlobalConfigure.AVAILABLE_IDLE_NOTIFICATION_MODE;
    }

    private String[] parseKeyguardNotificationMode() {

        return GlobalConfigure.AVAILABLE_KEYGUARD_NOTIFICATION_MODE;
    }

    private String[] parseSyncAlarmMode() {
        return GlobalConfigure.AVAILABLE_SYNC_ALARM_MODE;
    }

    private String[] parseBgDataDelayTimeMode() {
        return GlobalConfigure.AVAILABLE_BG_DATA_DELAY_TIME_MODE;
    }
}
