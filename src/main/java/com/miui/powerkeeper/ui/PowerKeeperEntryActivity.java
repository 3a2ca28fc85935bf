/*
 * Builds a settings screen for power and thermal options, hides the entries that the device, build
 * type or user cannot use, and writes each change to settings stores, system properties, a content
 * provider and a history file. initView inflates the XML, caches each preference in a field and
 * removes the unsupported ones, setting their fields to null so that later handlers skip them. It
 * also registers two content observers and a broadcast receiver, which onDestroy unregisters.
 * onResume re-reads the stored extreme-mode flag, thermal mode and power mode so the widgets match
 * values changed elsewhere, and the observers and receiver refresh the same widgets while the
 * screen is alive. Value changes and clicks go through onPreferenceChange, onPreferenceClick and
 * onPreferenceTreeClick, which either persist a value or start another activity.
 */
package com.miui.powerkeeper.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.util.Log;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.analysis.MiStatsWrapper;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.UserConfigure;
import com.miui.powerkeeper.statemachine.NonUiModeController;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.ThermalStoreUtils;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.stat.MiStat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import miui.preference.PreferenceActivity;
import miui.preference.ValuePreference;
import miui.util.FeatureParser;

import miuix.appcompat.app.AlertDialog;

/**
 * Serves as change and click listener for its own preferences. Change listeners are attached only
 * to the thermal and power mode lists, and click listeners only to the thermal list and the three
 * power usage or power center entries; every other entry reaches onPreferenceTreeClick.
 */
public class PowerKeeperEntryActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Guards the extra debug logging in initView and onCreate, so it appears only on debuggable
     * builds.
     */
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private static final String APP_LIST_ACTION = "miui.intent.action.POWER_HIDE_MODE_APP_LIST";
    public static final String SCENARIO_POLICY_ACTION = "miui.intent.action.POWER_SCENARIO_POLICY_ACTION";
    private static final String POWER_RANK_ACTION =
            "android.intent.action.POWER_USAGE_SUMMARY";
    private static final String POWER_CENTER_ACTION =
            "miui.intent.action.POWER_MANAGER";
    private static final String GROUP_ID = "group_id";
    private static final String EXTREME_POWER_ENTRY_ACTION =
            "miui.intent.action.EXTREME_POWER_ENTRY_ACTIVITY";
    private static final String EXTREME_MODE_CHANGED_ACTION =
            "miui.intent.action.EXTREME_POWER_SAVE_MODE_CHANGED";
    /**
     * Sent under GROUP_ID in the extras of the app list intent built in onPreferenceTreeClick.
     */
    private static final int HIDE_MODE_GROUP_ID = 5;

    private static final String PROP_THERMAL_CONFIG = "persist.sys.thermal.config";

    private static final String KEY_POWER_MODE = "power_mode";
    private static final String KEY_POWER_HIDE_MODE = "power_hide_mode";
    private static final String KEY_APP_LIST = "power_hide_mode_app_list";
    private static final String KEY_CONFIG_EXTREME = "extreme_power_config";
    private static final String KEY_CONFIG_EXTREME_MODE = "extreme_power_config_mode";
    private static final String KEY_CONFIG_SCENARIO_POLICY = "power_config_scenario_policies";
    private static final String KEY_PERFORMANCE_CATEGORY = "performance_category";
    private static final String KEY_POWER_USAGE_CATEGORY = "power_usage_category";
    private static final String KEY_POWER_USAGE = "power_usage";
    private static final String KEY_POWER_CENTER_CATEGORY = "power_center_category";
    private static final String KEY_POWER_CENTER = "power_center";
    private static final String KEY_PHONE_POWER_USE = "phone_power_usage";
    private static final String KEY_ADAPTIVE_BATTERY_SWITCH = "adaptive_battery_switch";

    private static final String KEY_THERMAL_CONFIGURE = "lp_thermal_configure";
    private static final String KEY_THERMAL_CONFIGURE_PreferCate = "pc_thermal_configure";

    private static final String KEY_APP_PRELOAD_CONFIG = "app_preload_config";
    private static final String KEY_PERF_CONFIG = "perf_config";
    /**
     * History file that thermalRecordHistory appends to; ABNORMAL_THERMAL_IN_PERSIST is its parent
     * directory and is created when missing.
     */
    private String mThermalUserpath = "/persist/thermal/thermalUser.txt";
    private static final String ABNORMAL_THERMAL_IN_PERSIST = "/persist/thermal";
    /**
     * Once the history file grows past this size it is deleted and recreated empty before the next
     * append, so it stays near this bound plus one record.
     */
    private static final int MAX_FILE_SIZE = 1024 * 10;// 10k
    /**
     * Replaces the thermal list's entry values, so a selection is exactly "default" or
     * "performance". The summary code maps "default" to index 0 and any other value to index 1.
     */
    private String[] mEntryValues = new String[] {
            "default", "performance"
    };
    private PreferenceCategory mPowerUsageCategory;
    private PreferenceCategory mPerfCategory;
    private PreferenceCategory mPerformanceCategory;
    private PreferenceCategory mPowerCenterCategory;
    private ValuePreference mAppListSettings;
    private ValuePreference mScrenarioPoliciesSettings;
    private PreferenceCategory mExtremeModeCategory;
    private ValuePreference mPowerUsage;
    private ListPreference mPowerMode;
    private CheckBoxPreference mAppPreloadEnable;
    private CheckBoxPreference mAdaptiveBatteryPreference;
    private CheckBoxPreference mExtremeConfigEnable;
    public static final String TAG = "Power.EntryActivity";
    /**
     * Last known extreme power state. The receiver, updateExtremePowerView and the checkbox click
     * each set it, and switchExtremePowerMode sends it to the provider.
     */
    private boolean mExtremePowerEnabled;
    private PreferenceScreen mPowerHideMode;
    public static final boolean D = Log.isLoggable("MI_STAT", Log.DEBUG);
    /**
     * Thermal summaries loaded in initView. Indexes 0 and 1 follow the thermal value and index 2
     * is shown while the user configure is "ultimate_extra", so the array needs at least three
     * entries.
     */
    private String[] mSummaryArray;
    private ListPreference mLpThermalConfigure;
    private PreferenceCategory mPcThermalConfigure;
    /**
     * Assigned to the activity in onCreate just before initView; every method that uses it must
     * run after that point.
     */
    private Context mContext = null;
    private ContentResolver mResolver;

    /**
     * Watches the thermal key in the misc settings store. The Handler is built on the thread that
     * constructs the activity, so onChange runs there and may update preferences.
     */
    private ContentObserver mWarmControlModeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onThermalModeChanged();
        }
    };

    /**
     * Watches "power_mode" in Settings.System. It is registered only when the "support_power_mode"
     * feature is on, and onDestroy checks the same flag before unregistering.
     */
    private ContentObserver mPowerModeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onPowerModeChanged();
        }
    };

    /**
     * Reads the new state from the EXTREME_POWER_SAVE_MODE_OPEN extra, and a missing extra counts
     * as off. The checkbox is null when extreme mode is unsupported, hence the guard, but the
     * thermal widgets are still adapted.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (EXTREME_MODE_CHANGED_ACTION.equals(intent.getAction())) {
                mExtremePowerEnabled = intent.getBooleanExtra("EXTREME_POWER_SAVE_MODE_OPEN", false);
                if (mExtremeConfigEnable != null) {
                    mExtremeConfigEnable.setChecked(mExtremePowerEnabled);
                }
                adaptExtremePowerMode();
            }
        }
    };

    /**
     * Locks the thermal option while user 0's configure is "ultimate_extra": the summary shows
     * index 2 and the thermal category is disabled. Otherwise it reloads the stored thermal value.
     * For example, "default" gives position 1 and summary index 1 - 1 = 0, while "performance"
     * gives position 0 and index 1. The null check relies on initView nulling the category
     * together with the list when warm control is unsupported.
     */
    private void adaptExtremePowerMode() {
        if (mPcThermalConfigure != null) {
            boolean enable = true;
            if ("ultimate_extra".equals(GlobalFeatureConfigureHelper
                    .getUserConfigure(mContext, 0))) {
                mLpThermalConfigure.setSummary(mSummaryArray[2]);
                enable = false;
            } else {
                String thermalValue = SimpleSettings.Misc.getString(mContext,
                        "key_thermal_configure", "default");
                mLpThermalConfigure.setValue(thermalValue);
                int position = thermalValue.equals("default") ? 1 : 0;
                mLpThermalConfigure.setSummary(mSummaryArray[1 - position]);
            }
            mPcThermalConfigure.setEnabled(enable);
        }
    }

    /**
     * Order matters here: mSummaryArray must be loaded before adaptExtremePowerMode reads it, and
     * mContext must already be set by onCreate.
     */
    private void initView() {
        addPreferencesFromResource(R.xml.power_hide_mode_settings);
        mResolver = getContentResolver();
        mPowerHideMode = (PreferenceScreen) findPreference(KEY_POWER_HIDE_MODE);

        mAppListSettings = (ValuePreference) findPreference(KEY_APP_LIST);
        mAppListSettings.setShowRightArrow(true);
        mScrenarioPoliciesSettings = (ValuePreference) findPreference(KEY_CONFIG_SCENARIO_POLICY);
        mScrenarioPoliciesSettings.setShowRightArrow(true);

        mPowerUsageCategory = (PreferenceCategory) findPreference(KEY_POWER_USAGE_CATEGORY);
        mPowerUsage = (ValuePreference) findPreference(KEY_POWER_USAGE);
        mPowerUsage.setShowRightArrow(true);
        mPowerUsage.setOnPreferenceClickListener(this);
        mPowerCenterCategory = (PreferenceCategory) findPreference(KEY_POWER_CENTER_CATEGORY);

        ValuePreference powerKeeper = (ValuePreference)findPreference(KEY_POWER_CENTER);
        ValuePreference phonePowerUsage = (ValuePreference)findPreference(KEY_PHONE_POWER_USE);
        powerKeeper.setShowRightArrow(true);
        phonePowerUsage.setShowRightArrow(true);
        powerKeeper.setOnPreferenceClickListener(this);
        phonePowerUsage.setOnPreferenceClickListener(this);
        PreferenceCategory scenarioPowerSavingCate = (PreferenceCategory) findPreference("power_config_scenario_policy");
        // International builds drop the scenario category when either the sensor check or the
        // feature check fails.
        if (miui.os.Build.IS_INTERNATIONAL_BUILD && (!ScenarioPowerSavingFragment.hasSlpiSensor(mContext) || !NonUiModeController.featureSupport())) {
            getPreferenceScreen().removePreference(scenarioPowerSavingCate);
        }
        // Phones lose the power usage category and tablets lose the power center category; the
        // removed category's field is nulled.
        if (!miui.os.Build.IS_TABLET) {
            if (mPowerUsageCategory != null) {
                getPreferenceScreen().removePreference(mPowerUsageCategory);
                mPowerUsageCategory = null;
            }
        } else {
            // remove power keeper entry for pad
            if (mPowerCenterCategory != null) {
                getPreferenceScreen().removePreference(mPowerCenterCategory);
                mPowerCenterCategory = null;
            }
        }
        mLpThermalConfigure = (ListPreference) findPreference(KEY_THERMAL_CONFIGURE);
        mLpThermalConfigure.setOnPreferenceChangeListener(this);
        mLpThermalConfigure.setOnPreferenceClickListener(this);
        mPcThermalConfigure = (PreferenceCategory) findPreference(KEY_THERMAL_CONFIGURE_PreferCate);
        mSummaryArray = getResources().getStringArray(R.array.thermal_summaries);
        mLpThermalConfigure.setEntryValues(mEntryValues);
        ContentResolver resolver = getContentResolver();
        // The observer is registered before the support check, so it stays registered even when
        // the thermal preferences are removed. onThermalModeChanged then returns at once because
        // the list is null, and onDestroy unregisters it without any condition, which matches
        // this.
        resolver.registerContentObserver(
                SimpleSettings.Misc.getUriFor("key_thermal_configure"), false,
                mWarmControlModeObserver);
        // Removes both the thermal list and its category and nulls the fields;
        // adaptExtremePowerMode, onThermalModeChanged and the observers depend on those nulls.
        if (!ThermalStoreUtils.warmControlModeSupported(mContext)) {
            Log.i(TAG, "sIsWarmControlModeSupported---false");
            getPreferenceScreen().removePreference(mLpThermalConfigure);
            mLpThermalConfigure = null;
            getPreferenceScreen().removePreference(mPcThermalConfigure);
            mPcThermalConfigure = null;
        }
        adaptExtremePowerMode();
        mPerfCategory = (PreferenceCategory) findPreference(KEY_PERF_CONFIG);
        mAppPreloadEnable = (CheckBoxPreference) findPreference(KEY_APP_PRELOAD_CONFIG);
        // The checkbox starts checked unless app preload was stored as explicitly false; see
        // isAppPreloadEnabled.
        if (isAppPreloadEnabled()) {
            mAppPreloadEnable.setChecked(true);
        } else {
            mAppPreloadEnable.setChecked(false);
        }
        SystemProperties.get("ro.product.device", "UNKNOWN");
        // The preload switch shows only when its flag is stored as true. Otherwise the checkbox
        // and its category are taken off the power hide mode screen.
        if (!isAppPreloadSwitchShow()) {
            mPerfCategory.removePreference(mAppPreloadEnable);
            mPowerHideMode.removePreference(mPerfCategory);
        }
        mPerformanceCategory = (PreferenceCategory) findPreference(KEY_PERFORMANCE_CATEGORY);
        mPowerMode = (ListPreference) findPreference(KEY_POWER_MODE);
        // Entry values come from the platform's power mode list, so a selection is one of those
        // values.
        mPowerMode.setEntryValues(MiuiSettings.System.POWER_MODE_VALUES);
        mPowerMode.setOnPreferenceChangeListener(this);
        // Without the feature flag, the power mode list and its category are removed and the
        // fields nulled, so onPowerModeChanged does nothing. The observer is registered only in
        // the supported branch.
        if (!FeatureParser.getBoolean("support_power_mode", false)) {
            mPowerHideMode.removePreference(mPowerMode);
            mPowerHideMode.removePreference(mPerformanceCategory);
            mPowerMode = null;
            mPerformanceCategory = null;
        } else {
            ContentResolver powerResolver = getContentResolver();
            powerResolver.registerContentObserver(
                    Settings.System.getUriFor("power_mode"), false,
                    mPowerModeObserver);
        }

        // Only the owner user keeps the scenario and thermal categories.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            if (scenarioPowerSavingCate != null) {
                getPreferenceScreen().removePreference(scenarioPowerSavingCate);
            }

            if (mPcThermalConfigure != null) {
                getPreferenceScreen().removePreference(mPcThermalConfigure);
            }
        }

        mExtremeModeCategory = (PreferenceCategory) findPreference(KEY_CONFIG_EXTREME_MODE);
        mExtremeConfigEnable = (CheckBoxPreference) findPreference(KEY_CONFIG_EXTREME);
        // isSupportExtremeMode already requires the owner user, so secondary users always lose
        // this category.
        if (!isSupportExtremeMode()) {
            removeExtremePowerCategory();
        }

        // Registered for every user whether or not extreme mode is supported, and unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(EXTREME_MODE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, filter);

        mAdaptiveBatteryPreference = (CheckBoxPreference) findPreference(
                KEY_ADAPTIVE_BATTERY_SWITCH);
        // The adaptive battery switch stays only on international builds at API level P or later.
        // Its state comes from Settings.Global, where an absent value counts as enabled because
        // the default is 1.
        if (mAdaptiveBatteryPreference != null) {
            if (!miui.os.Build.IS_INTERNATIONAL_BUILD
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                getPreferenceScreen().removePreference(mAdaptiveBatteryPreference);
                if (DEBUG) {
                     Log.d(TAG, "initView remove mAdaptiveBatteryPreference");
                }
                mAdaptiveBatteryPreference = null;
            } else {
                boolean checked = Settings.Global.getInt(mContext.getContentResolver(),
                        "adaptive_battery_management_enabled", 1) == 1;
                mAdaptiveBatteryPreference.setChecked(checked);
            }
        }
    }

    /**
     * Returns false only when "app_preload" exists and is stored false. A missing key, for example
     * before the switch was ever toggled, counts as enabled.
     */
    private boolean isAppPreloadEnabled() {
        if (!SimpleSettings.Misc.contains(mContext, "app_preload")
                || SimpleSettings.Misc.getBoolean(mContext,
                        "app_preload", true)) {
            return true;
        }
        return false;
    }

    /**
     * Shows the switch only when the key exists and holds true; a missing key or a false value
     * hides it.
     */
    private boolean isAppPreloadSwitchShow() {
        boolean showShwitch = false;
        if (SimpleSettings.Misc.contains(mContext, "is_app_preload_switch_show")) {
            showShwitch = SimpleSettings.Misc.getBoolean(mContext,
                    "is_app_preload_switch_show", false);
        }
        Log.d(TAG, "isAppPreloadSwitchShow :" + showShwitch);
        return showShwitch;
    }

    /**
     * Static so other classes can call it. It needs both the device feature flag and the owner
     * user.
     */
    public static boolean isSupportExtremeMode() {
        return FeatureParser.getBoolean("support_extreme_battery_saver", false)
                && UserHandle.myUserId() == UserHandle.USER_OWNER;
    }

    /**
     * Reads the current mode from the system property, not from the Settings.System value being
     * observed, with "middle" when the property is unset. The summary is the list entry whose
     * value matches.
     */
    private void onPowerModeChanged() {
        if (mPowerMode != null) {
            String value = SystemProperties.get("persist.sys.aries.power_profile",
                    "middle");
            mPowerMode.setValue(value);
            mPowerMode.setSummary(mPowerMode.getEntry());
        }
    }

    /**
     * Maps "default" to summary index 0 and every other stored value to index 1; a missing key
     * reads as "default".
     */
    private void onThermalModeChanged() {
        if (mLpThermalConfigure != null) {
            String thermalValue = SimpleSettings.Misc.getString(mContext,
                    "key_thermal_configure", "default");
            mLpThermalConfigure.setValue(thermalValue);
            int position = !thermalValue.equals("default") ? 1 : 0;
            mLpThermalConfigure.setSummary(mSummaryArray[position]);
            Log.i(TAG, "onThermalModeChanged" + thermalValue);
        }

    }

    /**
     * Nulls both fields after removal. updateExtremePowerView and the receiver check these fields
     * for null before touching them.
     */
    private void removeExtremePowerCategory() {
        mExtremeModeCategory.removePreference(mExtremeConfigEnable);
        mPowerHideMode.removePreference(mExtremeModeCategory);
        mExtremeModeCategory = null;
        mExtremeConfigEnable = null;
    }

    /**
     * Writes the misc store key, which also fires mWarmControlModeObserver, and then the
     * Settings.System "warm_control" value. The summary update and the native call happen only
     * when checkThermalConfigReady finds config files. For example, "performance" gives tempValue
     * 1, summary index 1 and a native value of 1.
     */
    private void saveThermalConfig(String value) {
        SimpleSettings.Misc.putString(mContext,
                "key_thermal_configure", value);
        Settings.System.putString(mResolver, "warm_control", value);
        mLpThermalConfigure.setValue(value);
        boolean result = checkThermalConfigReady();
        if (result) {
            int tempValue = 0;
            // 0 represents default, 1 represents performance
            tempValue = !value.equals("default") ? 1 : 0;
            Log.i(TAG, "saveThermalConfig------>" + tempValue);
            mLpThermalConfigure.setSummary(mSummaryArray[tempValue]);
            ThermalStoreUtils.comunicateWithNative(tempValue, true);
        }
    }

    /**
     * Looks up the platform's "activity_open" enter and exit animations by name in the android
     * package. If those resources cannot be loaded, the transition is left unchanged.
     */
    private void setPendingTransition() {
        Resources resources = null;
        PackageManager pm = getPackageManager();
        try {
            resources = pm.getResourcesForApplication("android");
        } catch (Exception e) {
            Log.e(TAG, "setPendingTransition: ", e);
        }
        if (resources != null) {
            int resEnter = resources.getIdentifier(
                    "activity_open_enter", "anim", "android");
            int resExit = resources.getIdentifier(
                    "activity_open_exit", "anim", "android");
            overridePendingTransition(resEnter, resExit);
        }
    }

    /**
     * Asks the UserConfigure provider, through the "changeExtremePowerMode" call, to switch to
     * mExtremePowerEnabled, and tags the request with a source string.
     */
    private void switchExtremePowerMode() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTREME_POWER_SAVE_MODE_OPEN", mExtremePowerEnabled);
        bundle.putString("SOURCE", "extreme_settings");
        mContext.getContentResolver().call(UserConfigure.CONTENT_URI, "changeExtremePowerMode", null, bundle);
    }

    /**
     * Saves the setting on the calling thread, then appends a "value:time" record to the history
     * file on a new background thread so the file work stays off the UI thread.
     */
    private void thermalRecordHistory(final String value) {
        saveThermalConfig(value);
        new Thread(new Runnable() {
            public void run() {
                FileWriter fWriter = null;
                File thermalPathFile = new File(ABNORMAL_THERMAL_IN_PERSIST);
                // Creates the parent directory first, because createNewFile below fails when the
                // directory is missing.
                if (!thermalPathFile.exists() && !thermalPathFile.isDirectory()) {
                    thermalPathFile.mkdir();
                    FileUtils.setPermissions(thermalPathFile.getPath(), 509, -1, -1);
                }
                File file = new File(mThermalUserpath);
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                        FileUtils.setPermissions(file.getPath(), 509, -1, -1);
                    }
                    else if (file.length() > MAX_FILE_SIZE) {
                        FileUtil.deleteFile(mThermalUserpath);
                        if (!file.exists()) {
                            file.createNewFile();
                            FileUtils.setPermissions(file.getPath(), 509, -1, -1);
                        }
                    }
                    // Opens in append mode, so earlier records stay ahead of the new one.
                    fWriter = new FileWriter(file, true);
                    Log.i(TAG, "fWriter---->" + value + ":" + Utils.getCurrentFormatTime());
                    fWriter.write(value + ":" + Utils.getCurrentFormatTime());
                } catch (IOException e) {
                    Log.i(TAG, "operate file failed");
                    e.printStackTrace();
                } finally {
                    // Closes the writer in every case. A failure to close is rethrown as a
                    // RuntimeException on the worker thread.
                    if (fWriter != null) {
                        try {
                            fWriter.close();
                        } catch (IOException e2) {
                            throw new RuntimeException("fail！");
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the stored "extreme_power_enabled" flag, false when absent, into both the field and
     * the checkbox, then re-applies the thermal lock.
     */
    private void updateExtremePowerView() {
        // category is removed when extreme mode is not supported
        if (mExtremeModeCategory == null) {
            return;
        }

        boolean enable = SimpleSettings.Misc.getBoolean(mContext, "extreme_power_enabled", false);
        mExtremePowerEnabled = enable;
        mExtremeConfigEnable.setChecked(enable);
        adaptExtremePowerMode();
    }

    private void updateView() {
        updateExtremePowerView();
    }

    /**
     * True only when the thermal config path exists, is a directory and lists at least one entry;
     * an empty directory counts as not ready.
     */
    public boolean checkThermalConfigReady() {
        File file = new File(ThermalStoreUtils.getThermalConfigFilePath());
        if (file.exists() && file.isDirectory() && file.listFiles().length > 0) {
            Log.i(TAG, "checkThermalConfigReadytrue");
            return true;
        } else {
            Log.i(TAG, "checkThermalConfigReadyfalse");
            return false;
        }
    }

    /**
     * Does not call super, so the view state is not saved; onCreate and onResume rebuild every
     * widget from the stores instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initView, which uses mContext for settings reads and receiver registration.
        mContext = PowerKeeperEntryActivity.this;
        initView();
        if (D) {
            MiStat.setDebugModeEnabled(true);
        }
        MiStatsWrapper.recordCountEvent("com_miui_powerkeeper_setting", "init_powerPage");
        if (DEBUG) {
            Log.d(TAG, MiStat.getDeviceId() + " is the device.");
        }
    }

    @Override
    public void onDestroy() {
        // Same feature condition as the registration in initView, so only an observer that was
        // registered is unregistered.
        if (FeatureParser.getBoolean("support_power_mode", false)) {
            getContentResolver().unregisterContentObserver(mPowerModeObserver);
        }
        getContentResolver().unregisterContentObserver(mWarmControlModeObserver);
        mContext.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatsWrapper.recordPageEnd("PowerEntry");
    }

    /**
     * Returns true, so the list accepts the new value at once, before the dialog is answered. The
     * dialog callbacks then save the final choice through thermalRecordHistory. Choosing
     * "performance" asks for confirmation: confirm saves "performance", while the negative button
     * or cancel saves "default". Any other value saves "default" directly.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, final Object objValue) {
        final String key = preference.getKey();
        if (KEY_THERMAL_CONFIGURE.equals(key)) {
            String value = (String) objValue;
            Log.i(TAG, "onPreferenceChange------>" + value);
            if (value.equals("performance")) {
                new AlertDialog.Builder(PowerKeeperEntryActivity.this)
                        .setTitle(getResources().getString(R.string.important_warning))
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage(
                                getResources().getString(R.string.warm_performance_tip))
                        .setPositiveButton(getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        thermalRecordHistory("performance");
                                    }
                                })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                thermalRecordHistory("default");
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                thermalRecordHistory("default");
                            }
                        }).show();
            } else {
                thermalRecordHistory("default");
            }
        } else if (KEY_POWER_MODE.equals(key)) {
            // Sets the property that onPowerModeChanged reads, writes Settings.System, which
            // triggers mPowerModeObserver, and broadcasts the change before updating the list
            // locally.
            String value = (String) objValue;
            SystemProperties.set("persist.sys.aries.power_profile", value);
            Settings.System.putString(mResolver, "power_mode", value);
            Intent intent = new Intent("miui.intent.action.POWER_MODE_CHANGE");
            mContext.sendBroadcast(intent);
            mPowerMode.setValue(value);
            mPowerMode.setSummary(mPowerMode.getEntry());
        }

        return true;
    }

    /**
     * A click on the thermal list stores the string "true" under "key_is_click_thermal_switch" and
     * records a stats event. A click on a power usage or power center entry starts that page in a
     * new task with an open animation; any other key just returns true.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent;
        String key = preference.getKey();
        if (KEY_THERMAL_CONFIGURE.equals(key)) {
            SimpleSettings.Misc.putString(mContext,
                    "key_is_click_thermal_switch", "true");
            Log.i(TAG, "onPreferenceClick------>"
                    + SimpleSettings.Misc.getString(mContext,
                            "key_is_click_thermal_switch", "false"));
            MiStatsWrapper.recordCountEvent("com_miui_powerkeeper_setting", "click_thermal");
        } else {
            // Both the tablet power usage entry and the phone power usage entry open the same
            // summary action.
            if (KEY_POWER_USAGE.equals(key) || KEY_PHONE_POWER_USE.equals(key)) {
                intent = new Intent(POWER_RANK_ACTION);
            } else if (KEY_POWER_CENTER.equals(key)) {
                intent = new Intent(POWER_CENTER_ACTION);
                intent.putExtra("enter_homepage_way", "00002");
            } else {
                return true;
            }
            intent.putExtra("overried_transition", true);
            // A new task flag is added because the activity is started through mContext.
            // setPendingTransition runs after startActivity so the override applies to this
            // launch.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            setPendingTransition();
        }
        return true;
    }

    /**
     * For checkboxes the checked state has already toggled before this runs, so isChecked gives
     * the new state. Keys that neither start an intent nor return early fall through to the
     * superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Intent intent = null;
        String key = preference.getKey();
        if (KEY_APP_LIST.equals(key)) {
            MiStatsWrapper.recordCountEvent("com_miui_powerkeeper_setting", "click_appConfig");
            intent = new Intent(APP_LIST_ACTION);
            Bundle bundle = new Bundle();
            bundle.putInt(GROUP_ID, HIDE_MODE_GROUP_ID);
            intent.putExtras(bundle);
        } else if (KEY_CONFIG_SCENARIO_POLICY.equals(key)) {
            MiStatsWrapper.recordCountEvent("com_miui_powerkeeper_setting", "click_scene");
            intent = new Intent(SCENARIO_POLICY_ACTION);
        } else if (KEY_APP_PRELOAD_CONFIG.equals(key)) {
            // Stores the new checkbox state as the app preload flag that isAppPreloadEnabled reads
            // back.
            boolean isChecked = mAppPreloadEnable.isChecked();
            if (isChecked) {
                SimpleSettings.Misc.putBoolean(mContext,
                        "app_preload", true);
            } else {
                SimpleSettings.Misc.putBoolean(mContext,
                        "app_preload", false);
            }
            Log.d(TAG, "onPreferenceTreeClick mAppPreloadEnable:" + isChecked);
            return true;
        } else if (KEY_CONFIG_EXTREME.equals(key)) {
            // Sends the new state to the provider first. Turning the mode off ends there, while
            // turning it on also opens the extreme power entry page.
            mExtremePowerEnabled = mExtremeConfigEnable.isChecked();
            switchExtremePowerMode();
            if (!mExtremePowerEnabled) {
                return true;
            }
            intent = new Intent(EXTREME_POWER_ENTRY_ACTION);
        } else if (KEY_ADAPTIVE_BATTERY_SWITCH.equals(key)) {
            // Stores 1 or 0 in Settings.Global, the same key that initView reads to set this
            // checkbox.
            boolean checked = mAdaptiveBatteryPreference.isChecked();
            Settings.Global.putInt(mContext.getContentResolver(), "adaptive_battery_management_enabled", checked ? 1 : 0);
            return true;
        }
        if (intent != null) {
            mContext.startActivity(intent);
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return true;
    }

    /**
     * Refreshes every widget from the stores, since settings may have changed while the screen was
     * paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateView();
        onThermalModeChanged();
        onPowerModeChanged();
        MiStatsWrapper.recordPageStart("PowerEntry");
    }
}
