/*
 * Holds process-wide bright-millet settings: an enable flag and a list mode, both read from system
 * properties and then overridden by a cloud string that is parsed once, when the singleton is
 * built. The cloud string is a ';'-separated list of 'key:value' items. The enable, device and
 * forbid items set flags and the forbidden scenario set. Every other item sets a scenario's enable
 * state and app set, or, for the common key, the cloud white and black lists. isAppInclude answers
 * from these lists according to the mode.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BrightMode {
    private static volatile BrightMode mInstance;
    /**
     * Maps a scenario name, without its '-flag' suffix, to its app set; the map is cleared
     * whenever the common item is parsed.
     */
    private Map<String, Set<String>> mScenarioApps = new HashMap<String, Set<String>>();
    private Set<String> mCloudWhite = new HashSet<String>();
    private Set<String> mCloudBlack = new HashSet<String>();
    /**
     * Holds 1 or 0 per scenario, taken from a "-true" or other flag; a scenario with no flag gets
     * no entry.
     */
    private Map<String, Integer> mScenarioEnable = new HashMap<String, Integer>();
    /**
     * Stays empty when a cloud string exists but has no forbid item; the pay, nav and office
     * defaults apply only when the cloud string is null or empty.
     */
    private Set<String> forbidFreezeScenarios = new HashSet<String>();
    private Context mContext = null;
    private String TAG = "BrightMode";
    private boolean DEBUG = BrightController.DEBUG;

    // 是否启用 默认 false
    private boolean mBrightMilletEnable =
            SystemProperties.getBoolean("persist.sys.brightmillet.enable", false);
    // 是否黑名单或者白名单
    private int mBrightMilletMode = SystemProperties.getInt("persist.sys.brightmillet.mode", 0);

    /**
     * dealBrightCloudWhiteList returns false only for a missing or empty cloud string; a parse
     * error still returns true, so the defaults are not added in that case.
     */
    private BrightMode(Context context) {
        mContext = context;
        if (!dealBrightCloudWhiteList()) {
            forbidFreezeScenarios.add("pay");
            forbidFreezeScenarios.add("nav");
            forbidFreezeScenarios.add("office");
        }
    }

    /**
     * The Context from the first call is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static BrightMode getInstance(Context ctx) {
        if (mInstance == null) {
            synchronized (BrightMode.class) {
                if (mInstance == null) {
                    mInstance = new BrightMode(ctx);
                }
            }
        }
        return mInstance;
    }

    /**
     * The value has the form 'white--black'. Because split drops trailing empty strings, 'a,b--'
     * gives one part and sets only the white list, while '--x' sets only the black list. A value
     * with no '--' changes neither list, and a list whose part is skipped keeps its earlier
     * contents.
     */
    private void dealCommonKey(String commonStr) {
        // Drops app sets from scenario items parsed earlier in the same cloud string; only
        // scenario items that come after the common item survive.
        mScenarioApps.clear();

        String[] common = commonStr.split("--");

        if (common.length == 1 && commonStr.endsWith("--")) {
            setWhiteBlackApps(common[0], mCloudWhite);
        } else if (common.length == 2) {
            if (!common[0].isEmpty()) {
                setWhiteBlackApps(common[0], mCloudWhite);
            }

            if (common[1].isEmpty()) {
                return;
            }
            setWhiteBlackApps(common[1], mCloudBlack);
        } else {
            return;
        }
    }

    private void setWhiteBlackApps(String str, Set<String> appSet) {
        appSet.clear();
        String[] apps = str.split(",");
        for (String app : apps) {
            appSet.add(app);
        }
    }

    private void setScenarioApps(String value, String type, Map<String, Set<String>> appsMap) {
        String[] apps = value.split(",");
        Set<String> appSet = new HashSet<>();

        for (String app : apps) {
            appSet.add(app);
        }

        appsMap.put(type, appSet);
    }

    /**
     * Entries look like 'device-true-white', and only the entry whose first part equals
     * Build.DEVICE is applied.
     */
    private void dealDeviceKey(String deviceStr) {
        String[] devices = deviceStr.split(",");

        for (String dvc : devices) {
            if (Build.DEVICE.equals(dvc.split("-")[0])) {
                // The cloud flag is ANDed with the current value, so it can turn the feature off
                // but never on; once the feature is off, the mode is left unchanged.
                mBrightMilletEnable = mBrightMilletEnable && ("true".equals(dvc.split("-")[1]));
                if (!mBrightMilletEnable)
                    return;

                if ("white".equals(dvc.split("-")[2])) {
                    mBrightMilletMode = 1;
                } else if ("black".equals(dvc.split("-")[2])) {
                    mBrightMilletMode = 0;
                }
            }
        }
    }

    /**
     * Returns -1 when an enable item turns the feature off, and the caller then stops parsing.
     * Returns 1 for enable, device and forbid items that were handled. Returns 0 otherwise, and
     * the caller treats that item as a scenario item.
     */
    private int dealPairs(String[] pair) {
        if (pair[0].equals("enable")) {
            mBrightMilletEnable = "true".equals(pair[1]);
            return mBrightMilletEnable ? 1 : -1;
        }

        if (pair[0].equals("device")) {
            dealDeviceKey(pair[1]);
            return 1;
        }

        // 禁止的冻结场景
        if (pair[0].equals("forbid")) {
            String str = pair[1];
            String[] values;
            values = str.split(",");

            forbidFreezeScenarios.clear();
            for (String value : values) {
                forbidFreezeScenarios.add(value);
            }

            return 1;
        }

        return 0;
    }
    /**
     * Example: 'game-true:a,b' stores 1 as the enable state for game and replaces its app set with
     * {a,b}; any flag other than "true" stores 0. The whole text before the first ':' is compared
     * with the common key.
     */
    private void parseScenarioType(String item) {
        String[] rawArr = item.split(":");
        String[] nameEnable = rawArr[0].split("-");

        if (DEBUG) {
            Log.d(TAG, "nameEnable 0: " + nameEnable[0] + " " + ((nameEnable.length == 2) ? nameEnable[1] : ""));
        }

        if (nameEnable.length == 2) {
            mScenarioEnable.put(nameEnable[0], ("true".equals(nameEnable[1])) ? 1 : 0);
        }

        if (rawArr[0].equals(BrightScenarioBase.mCommonKey)) {
            dealCommonKey(rawArr[1]);
        } else {
            if (nameEnable.length == 2) {
                mScenarioEnable.put(nameEnable[0], ("true".equals(nameEnable[1])) ? 1 : 0);
            }

            mScenarioApps.remove(nameEnable[0]);
            setScenarioApps(rawArr[1], nameEnable[0], mScenarioApps);
        }

        if (DEBUG) {
            Log.d(TAG, " parserType white:" + mScenarioApps);
        }
    }

    public Set<String> getForbidTypes() {
        return forbidFreezeScenarios;
    }

    // 从云端更新白名单，或者黑名单
    public boolean dealBrightCloudWhiteList() {
        String white =
                GlobalFeatureConfigureHelper.getCloudFrozenNewBright(mContext);
        String[] item = null;
        String[] kv_pairs = null;

        int retVal = 0;

        if (white == null || white.isEmpty()) {
            return false;
        }

        try {
            if (DEBUG) {
                Log.d(TAG, "cloud getdata");
            }

            item = white.split(";");

            // An item with no ':' makes dealPairs read past the end of its array. The catch below
            // logs it, items already applied stay in effect, and later items are skipped.
            for (int i = 0; i < item.length; i++) {
                kv_pairs = item[i].split(":");

                retVal = dealPairs(kv_pairs);

                if (retVal == -1) { // disable
                    break;
                } else if (retVal == 1) {
                    continue;
                }

                parseScenarioType(item[i]);
            }

            if (DEBUG) {
                Log.d(TAG, "cloud getdata end");
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "dealBrightCloudWhiteList : " + white, e);
        }

        return true;
    }

    /**
     * True when the package is in any scenario app set or in the cloud black list.
     */
    private boolean isIncludeCloudBlack(String packName) {
        if (mScenarioApps.size() > 0) {
            for (Map.Entry<String, Set<String>> entry : mScenarioApps.entrySet()) {
                if (entry == null || entry.getValue() == null) {
                    continue;
                }

                if (entry.getValue().contains(packName)) {
                    return true;
                }
            }
        }

        return mCloudBlack.contains(packName);
    }

    private boolean isIncludeCloudWhite(String packName) {
        return mCloudWhite.contains(packName);
    }

    public boolean getBrightEnable() {
        return mBrightMilletEnable;
    }

    public int getBrightMode() {
        return mBrightMilletMode;
    }

    public Map<String, Set<String>> getScenarioApps() {
        return mScenarioApps;
    }

    /**
     * Returns 1 or 0 from the cloud flag, or -1 when the scenario had no flag.
     */
    public int getScenarioEnable(String scenario) {
        if (mScenarioEnable.containsKey(scenario)) {
            return mScenarioEnable.get(scenario);
        }

        return -1;
    }

    /**
     * Example: in mode 0, a package that appears in no scenario set and not in the black list
     * gives false; in any other mode, only membership in the cloud white list gives false.
     */
    public boolean isAppInclude(String packName) {
        // 黑名单模式只包含黑名单中的应用，白名单模式排除白名单中的应用
        if(mBrightMilletMode == 0) {
            if(!isIncludeCloudBlack(packName))
                return false;
        } else {
             if(isIncludeCloudWhite(packName))
                 return false;
        }

        return true;
    }

}
